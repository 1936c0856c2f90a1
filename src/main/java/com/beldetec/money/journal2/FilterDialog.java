/*
 * Lets the user edit the journal list's filter. Current values are read from the
 * JournalListFragment's arguments bundle into date, select, spinner and comment inputs; on OK they
 * are written back and the fragment is asked to refresh. newInstance must run first, because it
 * links the dialog to the fragment and, on first use, stores the snapshot under "B51" that the
 * clean-filter action restores from. createDialog inflates the layout, fills it through attachView
 * and builds the dialog. saveFilterValues and loadFilterValues use the same keys, so each saved
 * value is read back into the same input.
 */
package com.beldetec.money.journal2;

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
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;

public class FilterDialog extends BaseDialogFragment {

    /**
     * The inflated dialog layout; set in attachView and used for every input lookup during loading
     * and saving.
     */
    protected View root;
    /**
     * The journal whose arguments bundle holds the filter state; it is not saved with the dialog,
     * so createDialog recovers it from the target fragment.
     */
    protected JournalListFragment fragment;

    public static FilterDialog newInstance(final JournalListFragment journalListFragment) {
        final FilterDialog fragment = new FilterDialog();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        // Kept in a field and as the target fragment, as in NewDocumentDialog; createDialog
        // returns null when neither is available.
        fragment.fragment = journalListFragment;
        fragment.setTargetFragment(journalListFragment, 0);
        // keep a copy of the initial arguments so the filter can be reset later
        if (!fragment.fragment.getArguments().containsKey("B51")) {
            fragment.fragment.getArguments().putBundle("B51", (Bundle) fragment.fragment.getArguments().clone());
        }
        return fragment;
    }

    private void attachView(final View rootView) {
        root = rootView;
        // Values are loaded right after root is set because loadFilterValues finds every input
        // through root.
        loadFilterValues();
    }

    private void loadFilterValues() {

        final Bundle filterState = fragment.getArguments();

        // A stored time of 0 or less, including a missing key, leaves the date box as the layout
        // created it.
        long fromDate = filterState.getLong("B5", 0l);
        if (fromDate > 0) {
            ((DateTimeBox) root.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }
        long toDate = filterState.getLong("B6", 0l);
        if (toDate > 0) {
            ((DateTimeBox) root.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }

        // Each select box is restored only for a positive id; the name falls back to "ERROR" when
        // the id is present but its name key is missing.
        long currencyId = filterState.getLong("B8", 0l);
        if (currencyId > 0) {
            ((SelectBox) root.findViewById(R.id.currency)).restoreEntity(currencyId,
                    filterState.getString("B9", "ERROR"));
        }

        long accountId = filterState.getLong("B14", 0l);
        if (accountId > 0) {
            ((SelectBox) root.findViewById(R.id.account)).restoreEntity(accountId,
                    filterState.getString("B15", "ERROR"));
        }


        long customerId = filterState.getLong("B31", 0l);
        final SelectBox customerInput = (SelectBox) root.findViewById(R.id.party);
        if (customerId > 0) {
            customerInput.restoreEntity(customerId,
                    filterState.getString("B32", "ERROR"));
        }

        long projectId = filterState.getLong("B10", 0l);
        final SelectBox projectInput = (SelectBox) root.findViewById(R.id.project);
        if (projectId > 0) {
            projectInput.restoreEntity(projectId,
                    filterState.getString("B11", "ERROR"));
        }

        // The person input is restored only when preference "B42" is true, which defaults to
        // false.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            long personId = filterState.getLong("B47", 0l);
            final SelectBox personInput = (SelectBox) root.findViewById(R.id.person);
            if (personId > 0) {
                personInput.restoreEntity(personId,
                        filterState.getString("B48", "ERROR"));
            }
        }

        final long categoryId = filterState.getLong("B12", 0l);
        final SelectBox usageInput = (SelectBox) root.findViewById(R.id.category);
        if (categoryId > 0) {
            usageInput.restoreEntity(categoryId,
                    filterState.getString("B13", "ERROR"));
        }

        // A missing state falls back to "O", the first option built by buildStateOptions, and a
        // missing direction falls back to the code of the ANY direction.
        final String docState = filterState.getString("B46", "O");
        ((SpinnerBox) root.findViewById(R.id.state)).populate(buildStateOptions(), docState);

        String directionCode = filterState.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox) root.findViewById(R.id.type)).populate(buildTypeOptions(), directionCode);

        final String comment = filterState.getString("B38", "");
        ((CommentBox) root.findViewById(R.id.comment)).setDataSilently(comment);
    }

    /**
     * One option per TransactionDirection, keyed by its code so that the value stored under "B7"
     * selects it.
     */
    private ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        final ArrayList<SpinnerBox.EntityItem> directionOptions = new ArrayList<>();
        for (TransactionDirection dir : TransactionDirection.getAllDirections()) {
            directionOptions.add(new SpinnerBox.EntityItem(dir.getCode(), getString(dir.getLabelRes())));
        }
        return directionOptions;
    }

    private ArrayList<SpinnerBox.EntityItem> buildStateOptions() {
        final ArrayList<SpinnerBox.EntityItem> stateOptions = new ArrayList<>();
        // The keys are the values stored under "B46".
        stateOptions.add(new SpinnerBox.EntityItem("O", getString(R.string.any)));
        stateOptions.add(new SpinnerBox.EntityItem("P", getString(R.string.status_posted)));
        stateOptions.add(new SpinnerBox.EntityItem("D", getString(R.string.status_draft)));
        return stateOptions;
    }

    public void performHaptic(final View view) {
        // Gives haptic feedback only when hosted by MainActivity; any other activity gets none.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        performHaptic(root);

        // Order matters here. The arguments are restored before reloading, so loadFilterValues
        // reads the restored values. clearValue runs before the reload because loadFilterValues
        // leaves a date or select input untouched when its stored id or time is not positive.
        restoreFilterState(fragment.getArguments());

        fragment.clearValue(root);

        loadFilterValues();
    }

    public AppCompatDialog createDialog(final Bundle savedInstanceState) {

        // After the system recreates the dialog this field is null, so the fragment is taken from
        // the target set in newInstance; with neither available, null is returned.
        if (fragment == null && getTargetFragment() instanceof JournalListFragment) {
            fragment = (JournalListFragment) getTargetFragment();
        }
        if (fragment == null) {
            return null;
        }

        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        final View layout = inflater.inflate(R.layout.dialog_money_journal_list_filter, null);
        attachView(layout);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(root)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));

                        // Cancel saves nothing but still refreshes the toolbar filter icon from
                        // the current arguments.
                        updateFilterIcon(fragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), fragment.getArguments());

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));

                        // OK writes the inputs into the arguments and refreshes the list before
                        // the icon is updated, so the icon reflects the new state; AlertDialog
                        // dismisses itself after the button click.
                        saveFilterValues();

                        updateFilterIcon(fragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), fragment.getArguments());
                    }
                }).create();

        setupDialog(dialog);

        return dialog;
    }

    protected void saveFilterValues() {

        final Bundle filterState = fragment.getArguments();

        // An empty from date is stored as 0, which loadFilterValues treats as unset; the to date
        // is read through getTimeOrCurrentEndDate instead.
        filterState.putLong("B5", ((DateTimeBox) root.findViewById(R.id.from_date)).getTimeOrZero());
        filterState.putLong("B6", ((DateTimeBox) root.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());

        filterState.putString("B7", ((SpinnerBox) root.findViewById(R.id.type)).getEntityKey());
        filterState.putString("B46", ((SpinnerBox) root.findViewById(R.id.state)).getEntityKey());
        filterState.putString("B38", ((CommentBox) root.findViewById(R.id.comment)).getTextValue());

        // With preference "I70" on, both dates are also copied into default preferences, each read
        // through getTimeOrZero.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", ((DateTimeBox) root.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) root.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }

        final SelectBox usageInput = (SelectBox) root.findViewById(R.id.category);
        // A valid entity stores its id and name; otherwise both keys are removed, so a later load
        // sees id 0 and skips the box. The same pattern repeats for each select box below.
        if (usageInput.hasValidEntity()) {
            filterState.putLong("B12", usageInput.getEntityId());
            filterState.putString("B13", usageInput.getEntityName());
        } else {
            filterState.remove("B12");
            filterState.remove("B13");
        }

        final SelectBox currencyInput = (SelectBox) root.findViewById(R.id.currency);
        if (currencyInput.hasValidEntity()) {
            filterState.putLong("B8", currencyInput.getEntityId());
            filterState.putString("B9", currencyInput.getEntityName());
        } else {
            filterState.remove("B8");
            filterState.remove("B9");
        }

        final SelectBox customerInput = (SelectBox) root.findViewById(R.id.party);
        if (customerInput.hasValidEntity()) {
            filterState.putLong("B31", customerInput.getEntityId());
            filterState.putString("B32", customerInput.getEntityName());
        } else {
            filterState.remove("B31");
            filterState.remove("B32");
        }

        final SelectBox projectInput = (SelectBox) root.findViewById(R.id.project);
        if (projectInput.hasValidEntity()) {
            filterState.putLong("B10", projectInput.getEntityId());
            filterState.putString("B11", projectInput.getEntityName());
        } else {
            filterState.remove("B10");
            filterState.remove("B11");
        }

        final SelectBox personInput = (SelectBox) root.findViewById(R.id.person);
        if (personInput.hasValidEntity()) {
            filterState.putLong("B47", personInput.getEntityId());
            filterState.putString("B48", personInput.getEntityName());
        } else {
            filterState.remove("B47");
            filterState.remove("B48");
        }

        final SelectBox accountInput = (SelectBox) root.findViewById(R.id.account);
        if (accountInput.hasValidEntity()) {
            filterState.putLong("B14", accountInput.getEntityId());
            filterState.putString("B15", accountInput.getEntityName());
        } else {
            filterState.remove("B14");
            filterState.remove("B15");
        }

        // The refresh runs after every key is written, so the list reloads with the complete new
        // filter.
        fragment.refreshList(true, true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }
}
