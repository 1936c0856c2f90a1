/*
 * Lets the user pick the date range for the currency rate list. The range lives in the list
 * fragment's arguments under B5 and B6. The dialog reads those keys to prefill its two date boxes,
 * and on OK writes them back and asks the fragment to reload. The inflated view is kept in
 * rootView from dialog creation until saving, so saveFilter depends on createFilterDialog having
 * run first.
 */
package com.beldetec.money.currency;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.DateTimeBox;

public class CurrencyRateFilterDialog extends BaseDialogFragment {
    protected CurrencyRateListFragment listFragment;
    protected View rootView;

    /**
     * listFragment is kept in a field and as the target fragment, not in the arguments bundle. An
     * instance that the system recreates restores it from the target, and createFilterDialog
     * returns null when neither is available.
     */
    public static CurrencyRateFilterDialog newInstance(CurrencyRateListFragment listFragment) {
        CurrencyRateFilterDialog dialog = new CurrencyRateFilterDialog();
        dialog.setArguments(new Bundle());
        dialog.listFragment = listFragment;
        dialog.setTargetFragment(listFragment, 0);
        return dialog;
    }

    /**
     * Stores the view for saveFilter and prefills only values above zero, so a stored 0 leaves
     * that box empty.
     */
    private void restoreDates(View rootView) {
        this.rootView = rootView;
        Bundle b = listFragment.getArguments();
        long from = b.getLong("B5", 0);
        if (from > 0) {
            ((DateTimeBox) this.rootView.findViewById(R.id.from_date)).setTimeAndRefresh(from);
        }
        long to = b.getLong("B6", 0);
        if (to > 0) {
            ((DateTimeBox) this.rootView.findViewById(R.id.to_date)).setTimeAndRefresh(to);
        }
    }

    public void onFeedbackClick(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    public AppCompatDialog createFilterDialog(Bundle savedInstanceState) {
        // After the system recreates the dialog the field is null, so the list fragment is
        // recovered from the target fragment.
        if (listFragment == null && getTargetFragment() instanceof CurrencyRateListFragment) {
            listFragment = (CurrencyRateListFragment) getTargetFragment();
        }
        if (listFragment == null) return null;

        // Inflated without a parent because the AlertDialog takes it as its content view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_currency_rate_list_filter, null);
        restoreDates(v);

        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.filter))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onFeedbackClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onFeedbackClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // This listener does not call dismiss; the alert dialog closes by itself
                        // after a button click.
                        saveFilter();
                    }
                })
                .create();
        setupDialog(alert);
        return alert;
    }

    /**
     * Save filter values, init new search
     */
    protected void saveFilter() {
        final Bundle b = listFragment.getArguments();

        // An empty from box yields 0. Because the key is then present, loadItems uses 0 as the
        // lower bound instead of its 100-day default.
        long from = ((DateTimeBox) rootView.findViewById(R.id.from_date)).getTimeOrZero();
        b.putLong("B5", from);

        // An empty to box falls back to whatever DateTimeBox.getTimeOrCurrentEndDate returns
        // rather than 0.
        long to = ((DateTimeBox) rootView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate();
        b.putLong("B6", to);

        // Reloads the list and, in guide mode, scrolls to its last row.
        listFragment.refreshAll(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createFilterDialog(savedInstanceState);
    }
}
