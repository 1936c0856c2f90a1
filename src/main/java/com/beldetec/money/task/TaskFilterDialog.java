/*
 * Dialog that edits the filter values kept in a TaskListFragment's arguments Bundle. create links
 * the dialog to the list and snapshots the arguments under B51 once. buildDialog inflates the
 * layout and restoreFilters copies the Bundle into the widgets. OK runs saveFilters, which writes
 * the widgets back into that same Bundle and reloads the list; Cancel writes nothing but still
 * refreshes the toolbar filter icon. The fragment and rootView fields are shared by every step, so
 * buildDialog has to run before any handler.
 */
package com.beldetec.money.task;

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
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TextBox;

import java.util.ArrayList;

public class TaskFilterDialog extends BaseDialogFragment {

    /**
     * The list whose arguments Bundle is read by restoreFilters and written by saveFilters.
     */
    protected TaskListFragment fragment;
    /**
     * Inflated dialog layout, set in initView; every filter widget is looked up from it.
     */
    protected View rootView;

    public static TaskFilterDialog create(TaskListFragment fragment) {
        TaskFilterDialog dialog = new TaskFilterDialog();
        dialog.setArguments(new Bundle());
        dialog.fragment = fragment;
        // The target fragment lets buildDialog find the list again after the dialog is recreated,
        // when the plain field comes back null.
        dialog.setTargetFragment(fragment, 0);
        // The copy under B51 is made only the first time; later dialogs keep that first snapshot
        // rather than overwriting it.
        if (!dialog.fragment.getArguments().containsKey("B51")) {
            dialog.fragment.getArguments().putBundle("B51", (Bundle) dialog.fragment.getArguments().clone());
        }
		return dialog;
	}

    private void initView(View rootView) {
        this.rootView = rootView;
        restoreFilters();
    }

    /**
     * Dates and type are pushed into their widgets only when positive, so a missing key or 0
     * leaves the widget's own default. Priority and status fall back to the ANY codes and comment
     * to empty.
     */
    private void restoreFilters() {
        Bundle data = fragment.getArguments();

        long fromDate = data.getLong("B5", 0L);
        if (fromDate > 0L) {
            DateTimeBox fromDateView = ((DateTimeBox) rootView.findViewById(R.id.from_date));
            fromDateView.setTimeAndRefresh(fromDate);
        }

        long toDate = data.getLong("B6", 0L);
        if (toDate > 0L) {
            DateTimeBox toDateView = ((DateTimeBox) rootView.findViewById(R.id.to_date));
            toDateView.setTimeAndRefresh(toDate);
        }

        long typeId = data.getLong("B34", 0L);
        if (typeId > 0L) {
            SelectBox typeView = ((SelectBox) rootView.findViewById(R.id.type));
            // B35 is the name saved together with the id in saveFilters; if it is missing the box
            // shows "ERROR".
            typeView.restoreEntity(typeId, data.getString("B35", "ERROR"));
        }

        String priority = data.getString("B33", CategoryType.ANY.getCode());
        ((SpinnerBox) rootView.findViewById(R.id.priority)).populate(buildPriorityItems(), priority);

        String status = data.getString("B36", TaskStatusFilter.ANY.getCode());
        ((SpinnerBox) rootView.findViewById(R.id.status)).populate(buildStatusItems(), status);

        String comment = data.getString("B38", "");
        ((TextBox) rootView.findViewById(R.id.comment)).setText(comment);

  }

    /**
     * One spinner item per TaskStatusFilter constant in declaration order, keyed by code and
     * labelled with the resolved string, so ANY is listed first.
     */
    private ArrayList<SpinnerBox.EntityItem> buildStatusItems() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (TaskStatusFilter type :TaskStatusFilter.values()) {
            result.add(new SpinnerBox.EntityItem(type.getCode(), getString(type.getLabelId())));
        }
        return result;
    }

    /**
     * Same shape as buildStatusItems, built from the CategoryType constants.
     */
    private ArrayList<SpinnerBox.EntityItem> buildPriorityItems() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (CategoryType type :CategoryType.values()) {
            result.add(new SpinnerBox.EntityItem(type.getCode(), getString(type.getLabelId())));
        }
        return result;
    }

    /**
     * Haptic feedback happens only when the host is MainActivity; other hosts get none.
     */
    public void onFilterTap(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    /**
     * restoreFilterState runs on the list's arguments before restoreFilters rereads them, so the
     * widgets end up showing whatever that call left in the Bundle.
     */
    @Override
    protected void onCleanFilterClicked() {
        onFilterTap(rootView);
        restoreFilterState(fragment.getArguments());
        fragment.clearValue(rootView);
        restoreFilters();
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        if (fragment == null && getTargetFragment() instanceof TaskListFragment) {
            fragment = (TaskListFragment) getTargetFragment();
        }
        // fragment is set by create() and kept as the target fragment. An instance with neither
        // has no list to filter and yields no dialog.
        if (fragment == null) {
            return null;
        }

        // Inflated with no parent because the AlertDialog supplies its own container for the view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView(inflater.inflate(R.layout.dialog_task_list_filter, null));

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel saves nothing; the icon is refreshed from the arguments
                                // as they stand.
                                onFilterTap(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                                updateFilterIcon(fragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), fragment.getArguments());
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onFilterTap(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                                // saveFilters runs before the icon update, so the icon reflects
                                // the filters just written.
                                saveFilters();

                                updateFilterIcon(fragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), fragment.getArguments());
                            }
                        }
                )
                .create();

        setupDialog(dialog);

        return dialog;

    }

    /**
     * Writes every widget back into the list's arguments. An empty from date is stored as 0 and an
     * empty to date as the current end date. Without a valid type entity, B34 and B35 are removed,
     * so restoreFilters and getTypeTitle treat the type as absent.
     */
    protected void saveFilters() {
        Bundle filters = fragment.getArguments();

        filters.putLong("B5", ((DateTimeBox) rootView.findViewById(R.id.from_date)).getTimeOrZero());
        filters.putLong("B6", ((DateTimeBox) rootView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        filters.putString("B33", ((SpinnerBox) rootView.findViewById(R.id.priority)).getEntityKey());
        filters.putString("B36", ((SpinnerBox) rootView.findViewById(R.id.status)).getEntityKey());
        filters.putString("B38", ((TextBox) rootView.findViewById(R.id.comment)).getTextValue());
        SelectBox typeView = ((SelectBox) rootView.findViewById(R.id.type));
        if (typeView.hasValidEntity()) {
            filters.putLong("B34", typeView.getEntityId());
            filters.putString("B35", typeView.getEntityName());
        } else {
            filters.remove("B34");
            filters.remove("B35");
        }

        // The list reloads only after all keys are written, so the query built from the arguments
        // sees the complete new filter.
        fragment.listHelper.reload();
        fragment.listHelper.refreshIfVisible(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

}
