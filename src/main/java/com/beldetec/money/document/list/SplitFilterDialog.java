/*
 * Shows a filter dialog for the parent fragment's list and keeps the filter values in the parent's
 * arguments Bundle, which is the state the two share. On open, populateFilters copies the stored
 * dates, currency, account, category and type into the dialog widgets. OK runs saveFilters, which
 * writes the widgets back, removes the keys of empty selectors and reloads the parent list; Cancel
 * leaves the arguments as they are. Both buttons then update the toolbar filter icon from the
 * arguments. newInstance sets the parent and stores a first snapshot of its arguments.
 */
package com.beldetec.money.document.list;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;

public class SplitFilterDialog extends BaseDialogFragment {
    protected View view;
    /**
     * Receives the filter values. It is null after the framework recreates this fragment, until
     * createDialog restores it from the target fragment.
     */
    protected OtherFormatter parentFragment;

    /**
     * The parent is set here and kept as the target fragment, not in the arguments. createDialog
     * returns null when neither is available.
     */
    public static SplitFilterDialog newInstance(OtherFormatter parentFragment) {
        final SplitFilterDialog frag = new SplitFilterDialog();
        frag.setArguments(new Bundle());
        frag.parentFragment = parentFragment;
        frag.setTargetFragment(parentFragment, 0);

        //keep a copy of the original arguments
        if (!frag.parentFragment.getArguments().containsKey("B51")) {
            frag.parentFragment.getArguments().putBundle("B51", (Bundle) frag.parentFragment.getArguments().clone());
        }

        return frag;
    }

    /**
     * The view is set before populateFilters, which looks up every widget through it.
     */
    private void attachView(View v) {
        view = v;
        populateFilters();
    }

    /**
     * Each id or date is applied only when stored above zero, so missing keys leave the widget as
     * it is. A name falls back to "ERROR" when an id is present without one.
     */
    private void populateFilters() {
        final Bundle data = parentFragment.getArguments();

        final long fromDate = data.getLong("B5", 0);
        if (fromDate > 0) {
            ((DateTimeBox) view.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }

        final long toDate = data.getLong("B6", 0);
        if (toDate > 0) {
            ((DateTimeBox) view.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }

        long currencyId = data.getLong("B8", 0);
        if (currencyId > 0) {
            ((SelectBox) view.findViewById(R.id.currency)).restoreEntity(currencyId, data.getString("B9", "ERROR"));
        }

        long accountId = data.getLong("B14", 0);
        if (accountId > 0) {
            ((SelectBox) view.findViewById(R.id.account)).restoreEntity(accountId, data.getString("B15", "ERROR"));
        }

        long categoryId = data.getLong("B12", 0);
        final SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        if (categoryId > 0) {
            categoryBox.restoreEntity(categoryId, data.getString("B13", "ERROR"));
        }

        // Type defaults to the ANY direction code when none was saved.
        String useType = data.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox) view.findViewById(R.id.type)).populate(buildTypeOptions(), useType);
    }

    /**
     * Builds one spinner entry per report direction, keyed by its code and labelled from its
     * string resource.
     */
    private ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (TransactionDirection direction : TransactionDirection.getReportDirections()) {
            result.add(new SpinnerBox.EntityItem(direction.getCode(), getString(direction.getLabelRes())));
        }
        return result;
    }

    /**
     * Gives haptic feedback only when hosted by MainActivity; otherwise it does nothing.
     */
    public void performHaptic(View view) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).hapticFeedback(view);
    }

    @Override
    protected void onCleanFilterClicked() {
        performHaptic(view);

        // Runs restoreFilterState and the parent's clearValue on the arguments, then repopulates
        // the widgets from the resulting Bundle.
        Bundle data = parentFragment.getArguments();
        restoreFilterState(data);
        parentFragment.clearValue(view);
        populateFilters();
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // Recovers the parent from the target fragment when the field is empty, as happens after
        // the framework recreates this fragment.
        if (parentFragment == null && getTargetFragment() instanceof OtherFormatter)
            parentFragment = (OtherFormatter) getTargetFragment();
        if (parentFragment == null)
            return null;

        LayoutInflater importInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the AlertDialog attaches the view through setView.
        attachView(importInflater.inflate(R.layout.dialog_transaction_list_filter, null));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final AlertDialog ad = (AlertDialog) dialog;
                        performHaptic(ad.getButton(Dialog.BUTTON_NEGATIVE));

                        // Cancel writes nothing, but the icon is still refreshed from the current
                        // arguments.
                        updateFilterIcon(parentFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), parentFragment.getArguments());
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog ad = (AlertDialog) dialog;
                        performHaptic(ad.getButton(Dialog.BUTTON_POSITIVE));

                        // Values are saved before the icon is updated, so the icon reflects the
                        // new filter.
                        saveFilters();
                        updateFilterIcon(SplitFilterDialog.this.parentFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), SplitFilterDialog.this.parentFragment.getArguments());
                    }
                }).create();

        setupDialog(dialog);
        return dialog;
    }

    /**
     * Writes the widgets into the parent's arguments and reloads its list. The to date falls back
     * to getTimeOrCurrentEndDate here, while the optional copy in preferences uses getTimeOrZero.
     */
    protected void saveFilters() {
        Bundle data = parentFragment.getArguments();

        data.putLong("B5", ((DateTimeBox) view.findViewById(R.id.from_date)).getTimeOrZero());
        data.putLong("B6", ((DateTimeBox) view.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        data.putString("B7", ((SpinnerBox) view.findViewById(R.id.type)).getEntityKey());

        // With I70 on, the chosen dates are also kept in default preferences under I71 and I72.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", ((DateTimeBox) view.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) view.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }

        SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        // A selection that is not valid removes both the id and the name, so populateFilters skips
        // that selector next time. Currency and account below follow the same rule.
        if (categoryBox.hasValidEntity()) {
            data.putLong("B12", categoryBox.getEntityId());
            data.putString("B13", categoryBox.getEntityName());
        } else {
            data.remove("B12");
            data.remove("B13");
        }

        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        if (currencyBox.hasValidEntity()) {
            data.putLong("B8", currencyBox.getEntityId());
            data.putString("B9", currencyBox.getEntityName());
        } else {
            data.remove("B8");
            data.remove("B9");
        }


        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        if (accountBox.hasValidEntity()) {
            data.putLong("B14", accountBox.getEntityId());
            data.putString("B15", accountBox.getEntityName());
        } else {
            data.remove("B14");
            data.remove("B15");
        }

        // Reload runs before refresh, so the visible list is rebuilt from the updated arguments.
        parentFragment.listHelper.reload();
        parentFragment.listHelper.refreshIfVisible(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Can return null when no parent can be found.
        return createDialog(savedInstanceState);
    }
}
