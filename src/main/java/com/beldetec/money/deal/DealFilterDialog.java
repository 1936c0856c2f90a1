/*
 * Edits the filter of a DealListFragment in an alert dialog whose fields mirror values kept in the
 * host's arguments bundle. newInstance ties the dialog to its host and stores one snapshot of the
 * host's arguments under "B51". onCreateDialog builds the view, fills it from those arguments and
 * wires the buttons. OK writes the dates, the type and three entity selections back into the
 * arguments and reloads the host list. Cancel only re-syncs the toolbar filter icon, and clear
 * resets the arguments through restoreFilterState and then refills the fields.
 */
package com.beldetec.money.deal;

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

public class DealFilterDialog extends BaseDialogFragment {

    /**
     * Set by bindView; every field lookup goes through it, so it is null until createFilterDialog
     * has run.
     */
    protected View filterView;
    /**
     * A plain field is not restored when the framework recreates the dialog, so createFilterDialog
     * falls back to the target fragment.
     */
    protected DealListFragment host;

    /**
     * The host is kept in a field and as the target fragment. createFilterDialog returns null when
     * neither is available.
     */
    public static DealFilterDialog newInstance(DealListFragment host) {
        DealFilterDialog dialog = new DealFilterDialog();
        // An empty bundle keeps getArguments() non-null for this dialog.
        dialog.setArguments(new Bundle());
        dialog.host = host;
        dialog.setTargetFragment(host, 0);

        // Keep one copy of the host's original arguments
        if (!dialog.host.getArguments().containsKey("B51"))
            dialog.host.getArguments().putBundle("B51", (Bundle) dialog.host.getArguments().clone());

        return dialog;
    }

    private void bindView(View view) {
        filterView = view;

        populateFields();
    }

    /**
     * Only positive stored values are pushed into the widgets; a 0 or missing key leaves the
     * widget at its layout default. Entity boxes get the stored id with its name, or "ERROR" if
     * the name is missing. The type spinner is always populated, defaulting to the code of ANY.
     */
    private void populateFields() {
        Bundle args = host.getArguments();

        long fromDate = args.getLong("B5", 0);
        if (fromDate > 0)
            ((DateTimeBox) filterView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);

        long toDate = args.getLong("B6", 0);
        if (toDate > 0)
            ((DateTimeBox) filterView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);

        long currencyId = args.getLong("B8", 0);
        if (currencyId > 0)
            ((SelectBox) filterView.findViewById(R.id.currency)).restoreEntity(currencyId, args.getString("B9", "ERROR"));

        long accountId = args.getLong("B14", 0);
        if (accountId > 0)
            ((SelectBox) filterView.findViewById(R.id.account)).restoreEntity(accountId, args.getString("B15", "ERROR"));

        long partyId = args.getLong("B31", 0);
        SelectBox partyBox = (SelectBox) filterView.findViewById(R.id.party);
        if (partyId > 0)
            partyBox.restoreEntity(partyId, args.getString("B32", "ERROR"));

        String currentType = args.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox) filterView.findViewById(R.id.type)).populate(buildTypeOptions(), currentType);
    }

    private ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        ArrayList<SpinnerBox.EntityItem> options = new ArrayList<>();
        // One option per common direction, keyed by its code and labelled with its string
        // resource, in the order getCommonDirections returns.
        for (TransactionDirection direction : TransactionDirection.getCommonDirections()) {
            options.add(new SpinnerBox.EntityItem(direction.getCode(),
                    getString(direction.getLabelRes())));
        }
        return options;
    }

    public void giveHapticFeedback(View v) {
        // Haptics are given only when the activity is a MainActivity; under any other activity
        // nothing happens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        giveHapticFeedback(filterView);

        // Order matters here: the arguments are reset and host.clearValue runs before
        // populateFields, so the refill reads the arguments after both have acted.
        restoreFilterState(host.getArguments());
        host.clearValue(filterView);
        populateFields();
    }

    public AppCompatDialog createFilterDialog(Bundle savedInstanceState) {
        // A null result reaches onCreateDialog unchanged when no host can be found.
        if (host == null && getTargetFragment() instanceof DealListFragment)
            host = (DealListFragment) getTargetFragment();
        if (host == null)
            return null;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customLayout = inflater.inflate(R.layout.dialog_deal_list_filter, null);
        bindView(customLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        AlertDialog dialog = builder.setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(filterView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giveHapticFeedback(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));

                        // Cancel leaves the arguments untouched, so the icon reflects the filter
                        // as it was before the dialog opened.
                        updateFilterIcon(host.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), host.getArguments());

                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giveHapticFeedback(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));

                        // There is no explicit dismiss here; an AlertDialog closes after a button
                        // click on its own.
                        saveFilterValues();

                        updateFilterIcon(host.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), host.getArguments());
                    }
                }).create();

        setupDialog(dialog);

        return dialog;
    }

    /**
     * The dates and type are always written; an empty from-date is stored as 0. Each entity id and
     * its name are written or removed together, so populateFields never finds an id without its
     * name.
     */
    protected void saveFilterValues() {
        Bundle args = host.getArguments();

        args.putLong("B5", ((DateTimeBox) filterView.findViewById(R.id.from_date)).getTimeOrZero());
        args.putLong("B6", ((DateTimeBox) filterView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());

        String type = ((SpinnerBox) filterView.findViewById(R.id.type)).getEntityKey();
        args.putString("B7", type);

        // When the I70 preference is on, both dates are also saved to preferences. Here the
        // to-date uses getTimeOrZero, unlike the arguments, which use getTimeOrCurrentEndDate.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit().putLong("I71", ((DateTimeBox) filterView.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) filterView.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }

        SelectBox box = ((SelectBox) filterView.findViewById(R.id.party));
        if (box.hasValidEntity()) {
            args.putLong("B31", box.getEntityId());
            args.putString("B32", box.getEntityName());
        } else {
            args.remove("B31");
            args.remove("B32");
        }

        box = ((SelectBox) filterView.findViewById(R.id.currency));
        if (box.hasValidEntity()) {
            args.putLong("B8", box.getEntityId());
            args.putString("B9", box.getEntityName());
        } else {
            args.remove("B8");
            args.remove("B9");
        }

        box = ((SelectBox) filterView.findViewById(R.id.account));
        if (box.hasValidEntity()) {
            args.putLong("B14", box.getEntityId());
            args.putString("B15", box.getEntityName());
        } else {
            args.remove("B14");
            args.remove("B15");
        }

        // The list reloads only after every key is written, so the reload sees the complete
        // filter.
        host.listHelper.reload();
        host.listHelper.refreshIfVisible(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createFilterDialog(savedInstanceState);
    }
}
