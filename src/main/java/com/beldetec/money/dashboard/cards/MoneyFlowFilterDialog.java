/*
 * Lets the user edit the filter of a DashboardPieCard: six entity choices, each kept in the app
 * preferences as an id and a name under the keys K69 to K80. createDialog inflates the layout, and
 * bindViews fills it from the preferences and keeps the view in filterView. The Save button runs
 * saveFilter, which writes every choice back, and then marks the card changed. Without a card from
 * newInstance, createDialog builds nothing and returns null.
 */
package com.beldetec.money.dashboard.cards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.SelectBox;

import java.util.Map;

public class MoneyFlowFilterDialog extends BaseDialogFragment {

    /**
     * Only newInstance sets it, and it is not in the arguments bundle, so a recreated fragment has
     * card null.
     */
    protected DashboardPieCard card;
    protected View filterView;

    public static MoneyFlowFilterDialog newInstance(DashboardPieCard card) {
        MoneyFlowFilterDialog moneyFlowFilterDialog = new MoneyFlowFilterDialog();
        moneyFlowFilterDialog.setArguments(new Bundle());
        moneyFlowFilterDialog.card = card;
        return moneyFlowFilterDialog;
    }

    private void bindViews(View dialogView) {
        filterView = dialogView;

        // Odd keys hold the Long id and the following even key holds the String name, for example
        // K69 and K70 for currency, matching what saveFilter writes.
        Map<String, ?> all = card.host.getMainActivity().getAllAppPrefs();

        SelectBox accountVal = (SelectBox) filterView.findViewById(R.id.account);
        SelectBox currencyVal = (SelectBox) filterView.findViewById(R.id.currency);
        SelectBox categoryVal = (SelectBox) filterView.findViewById(R.id.category);
        SelectBox projectVal = (SelectBox) filterView.findViewById(R.id.project);
        SelectBox partyVal = (SelectBox) filterView.findViewById(R.id.party);
        SelectBox personVal = (SelectBox) filterView.findViewById(R.id.person);

        currencyVal.setEntity((Long) all.get("K69"), (String) all.get("K70"));
        accountVal.setEntity((Long) all.get("K71"), (String) all.get("K72"));
        categoryVal.setEntity((Long) all.get("K73"), (String) all.get("K74"));
        projectVal.setEntity((Long) all.get("K75"), (String) all.get("K76"));
        partyVal.setEntity((Long) all.get("K77"), (String) all.get("K78"));
        personVal.setEntity((Long) all.get("K79"), (String) all.get("K80"));
    }

    /**
     * Haptic feedback is given only when the host is a MainActivity.
     */
    public void vibrateOnTouch(View view){
        if(getActivity() instanceof MainActivity ){
            ((MainActivity)getActivity()).hapticFeedback(view);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {

        // No card means no dialog: null is returned before anything is inflated.
        if(card == null) return null;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent and passed to the AlertDialog through setView.
        View dialogView = inflater.inflate(R.layout.dialog_money_flow_filter, null);
        bindViews(dialogView);

        // build dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.filter))
                .setView(filterView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        vibrateOnTouch(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        // Cancel only dismisses; no preference is written.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        vibrateOnTouch(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // Preferences are written before markChanged, so the card sees the new
                        // filter afterwards.
                        saveFilter();

                        card.host.markChanged(card);
                    }
                })
                .create();

        setupDialog(dialog);
        return dialog;
    }

    protected void saveFilter() {
        // Widgets are looked up again in the filterView kept by bindViews, so this runs correctly
        // only after the dialog was built.
        SelectBox currencyVal = (SelectBox) filterView.findViewById(R.id.currency);
        SelectBox accountVal = (SelectBox) filterView.findViewById(R.id.account);
        SelectBox categoryVal = (SelectBox) filterView.findViewById(R.id.category);
        SelectBox projectVal = (SelectBox) filterView.findViewById(R.id.project);
        SelectBox partyVal = (SelectBox) filterView.findViewById(R.id.party);
        SelectBox personVal = (SelectBox) filterView.findViewById(R.id.person);

        // A cleared choice is stored with id 0 through getEntityIdOrZero, next to its name.
        SharedPreferences.Editor prefs = card.host.getMainActivity().getAppPrefs().edit()
                .putLong("K75", projectVal.getEntityIdOrZero()).putString("K76", projectVal.getEntityName())
                .putLong("K71", accountVal.getEntityIdOrZero()).putString("K72", accountVal.getEntityName())
                .putLong("K69", currencyVal.getEntityIdOrZero()).putString("K70", currencyVal.getEntityName())
                .putLong("K73", categoryVal.getEntityIdOrZero()).putString("K74", categoryVal.getEntityName())
                .putLong("K77", partyVal.getEntityIdOrZero()).putString("K78", partyVal.getEntityName())
                .putLong("K79", personVal.getEntityIdOrZero()).putString("K80", personVal.getEntityName());

        // commit is synchronous, so the values are stored before the positive-button handler marks
        // the card changed.
        prefs.commit();
    }

}
