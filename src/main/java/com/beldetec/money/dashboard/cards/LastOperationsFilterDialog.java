/*
 * Lets the user edit the filter used by LastOperationsCard: six entity choices, each stored as an
 * id and a name, and a record count, all kept in the app preferences. createDialog inflates the
 * layout, and bindViews loads the stored values into it and keeps the view in filterView. The Save
 * button runs saveFilter, which writes every field back before the card is marked changed. The
 * card comes from newInstance, and createDialog returns null without it.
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
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SelectBox;

import java.util.Map;

public class LastOperationsFilterDialog extends BaseDialogFragment {

    /**
     * Set by newInstance and not kept in the arguments bundle, so a fragment the system recreates
     * has card null.
     */
    protected LastOperationsCard card;
    protected View filterView;

    public static LastOperationsFilterDialog newInstance(LastOperationsCard card) {
        LastOperationsFilterDialog lastOperationsFilterDialog = new LastOperationsFilterDialog();
        lastOperationsFilterDialog.setArguments(new Bundle());
        lastOperationsFilterDialog.card = card;
        return lastOperationsFilterDialog;
    }

    private void bindViews(View dialogView) {
        filterView = dialogView;

        // Each entity is read as a Long id key paired with a String name key, for example K41 and
        // K42 for currency; these are the keys saveFilter writes.
        Map<String, ?> all = card.host.getMainActivity().getAllAppPrefs();

        SelectBox accountVal = (SelectBox) filterView.findViewById(R.id.account);
        SelectBox currencyVal = (SelectBox) filterView.findViewById(R.id.currency);
        SelectBox categoryVal = (SelectBox) filterView.findViewById(R.id.category);
        SelectBox projectVal = (SelectBox) filterView.findViewById(R.id.project);
        SelectBox partyVal = (SelectBox) filterView.findViewById(R.id.party);
        SelectBox personVal = (SelectBox) filterView.findViewById(R.id.person);
        CalculatorBox qtyVal = (CalculatorBox) filterView.findViewById(R.id.qty);

        currencyVal.setEntity((Long) all.get("K41"), (String) all.get("K42"));
        accountVal.setEntity((Long) all.get("K43"), (String) all.get("K44"));
        categoryVal.setEntity((Long) all.get("K45"), (String) all.get("K46"));
        projectVal.setEntity((Long) all.get("K47"), (String) all.get("K48"));
        partyVal.setEntity((Long) all.get("K49"), (String) all.get("K50"));
        personVal.setEntity((Long) all.get("K51"), (String) all.get("K52"));

        // A missing or zero count shows as 8; a stored 15 shows as 15.
        Integer qty = (Integer) all.get("K53");
        if (qty == null || qty == 0) {
            qty = 8;
        }
        qtyVal.setTextSilently(qty.toString());
    }

    /**
     * Haptic feedback is given only when the host activity is a MainActivity.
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

        // Without a card there is nothing to bind or save to, so no dialog is built.
        if(card == null) return null;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent; the AlertDialog takes it through setView.
        View dialogView = inflater.inflate(R.layout.dialog_last_operations_filter, null);
        bindViews(dialogView);

        // build dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.filter))
                .setView(filterView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        vibrateOnTouch(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        vibrateOnTouch(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // Saving runs before markChanged, so whatever the card reads afterwards
                        // sees the new values.
                        saveFilter();

                        card.host.markChanged(card);
                    }
                })
                .create();

        setupDialog(dialog);
        return dialog;
    }

    protected void saveFilter() {
        // Widgets are looked up again in the filterView that bindViews kept, so the user's edits
        // are what gets saved.
        SelectBox currencyVal = (SelectBox) filterView.findViewById(R.id.currency);
        SelectBox accountVal = (SelectBox) filterView.findViewById(R.id.account);
        SelectBox categoryVal = (SelectBox) filterView.findViewById(R.id.category);
        SelectBox projectVal = (SelectBox) filterView.findViewById(R.id.project);
        SelectBox partyVal = (SelectBox) filterView.findViewById(R.id.party);
        SelectBox personVal = (SelectBox) filterView.findViewById(R.id.person);
        CalculatorBox qtyVal = (CalculatorBox) filterView.findViewById(R.id.qty);

        // Ids go through getEntityIdOrZero, so a cleared choice is stored as 0 beside its name;
        // the count is read as an int.
        SharedPreferences.Editor prefs = card.host.getMainActivity().getAppPrefs().edit()
                .putLong("K47", projectVal.getEntityIdOrZero()).putString("K48", projectVal.getEntityName())
                .putLong("K43", accountVal.getEntityIdOrZero()).putString("K44", accountVal.getEntityName())
                .putLong("K41", currencyVal.getEntityIdOrZero()).putString("K42", currencyVal.getEntityName())
                .putLong("K45", categoryVal.getEntityIdOrZero()).putString("K46", categoryVal.getEntityName())
                .putLong("K49", partyVal.getEntityIdOrZero()).putString("K50", partyVal.getEntityName())
                .putLong("K51", personVal.getEntityIdOrZero()).putString("K52", personVal.getEntityName())
                .putInt("K53", qtyVal.getIntValue());

        // commit writes synchronously, so the values are stored before the card is marked changed.
        prefs.commit();
    }

}
