/*
 * Edits the budget list's date range and currency filter, stored in that list fragment's own
 * arguments under B5, B6, B8 and B9. newInstance snapshots those arguments once under B51, and the
 * clean-filter action hands the arguments to restoreFilterState before refilling the boxes.
 * Building the dialog fills the boxes from the current arguments; OK writes the box values back
 * and reloads and refreshes the list, and both OK and Cancel update the toolbar filter icon from
 * the resulting arguments.
 */
package com.beldetec.money.budget.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;

public class FilterDialog extends BaseDialogFragment {

    protected View dialogView;
    /**
     * Every read and write of filter values in this dialog goes to this fragment's argument
     * bundle, the same one getTypeTitle reads.
     */
    protected BudgetListFragment listFragment;

    public static FilterDialog newInstance(BudgetListFragment listFragment) {
        FilterDialog f = new FilterDialog();

        f.setArguments(new Bundle());
        f.listFragment = listFragment;
        f.setTargetFragment(listFragment, 0);
        // Keep a copy of the current filter so it can be restored later
        if (!f.listFragment.getArguments().containsKey("B51")) {
            // Stored only when B51 is absent, so reopening the dialog keeps the earliest snapshot;
            // Bundle.clone makes a shallow copy.
            f.listFragment.getArguments().putBundle("B51", (Bundle) f.listFragment.getArguments().clone());
        }

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    private void bindViews(View v) {
        dialogView = v;

        restoreFilterValues();
    }

    private void restoreFilterValues() {
        Bundle args = listFragment.getArguments();

        // Zero or missing values leave the box as inflated, e.g. with no B5 the from box is not
        // set.
        long fromDate = args.getLong("B5", 0);
        if (fromDate > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }

        long toDate = args.getLong("B6", 0);
        if (toDate > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }

        long currencyId = args.getLong("B8", 0);
        if (currencyId > 0) {
            // If B8 is stored without B9, the box is restored with the name "ERROR".
            final String currencyName = args.getString("B9", "ERROR");
            ((SelectBox) dialogView.findViewById(R.id.currency)).restoreEntity(currencyId, currencyName);
        }
    }

    public void performHaptic(View v) {
        Activity a = getActivity();
        if (a instanceof MainActivity) {
            ((MainActivity) a).hapticFeedback(v);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        // Order matters: arguments are restored first, the list then clears the dialog fields, and
        // the boxes are refilled from the restored arguments.
        performHaptic(dialogView);

        restoreFilterState(listFragment.getArguments());

        listFragment.clearValue(dialogView);

        restoreFilterValues();
    }

    protected void saveFilterValues() {
        Bundle args = listFragment.getArguments();

        // B5 is written even when the box yields 0; since the key is then present, getTypeTitle
        // uses 0 instead of its one-year default, while restoreFilterValues leaves the from box
        // unset.
        args.putLong("B5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero());
        args.putLong("B6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        SelectBox currencyBox = ((SelectBox) dialogView.findViewById(R.id.currency));
        // Without a valid selection both currency keys are removed, so getTypeTitle adds no
        // currency condition and restoreFilterValues leaves the box empty.
        if (currencyBox.hasValidEntity()) {
            args.putLong("B8", currencyBox.getEntityId());
            args.putString("B9", currencyBox.getEntityName());
        } else {
            args.remove("B8");
            args.remove("B9");
        }

        // The list is reloaded and refreshed only after the arguments change, so it picks up the
        // new filter.
        listFragment.listHelper.reload();
        listFragment.listHelper.refreshIfVisible(true);
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // Field first, target fragment second; with neither, null is returned and no dialog is
        // built.
        if (listFragment == null && getTargetFragment() instanceof BudgetListFragment) {
            listFragment = (BudgetListFragment) getTargetFragment();
        }
        if (listFragment == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_budget_list_filter, null);

        bindViews(v);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).setCustomTitle(
                createTitleView(getString(R.string.filter), true, false))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        // Cancel leaves the arguments unchanged but still syncs the toolbar filter
                        // icon with them.
                        updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        saveFilterValues();
                        updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                    }
                }).create();

        setupDialog(alertDialog);

        return alertDialog;
    }
}
