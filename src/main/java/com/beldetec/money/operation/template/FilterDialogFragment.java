/*
 * Lets the user edit the filter of a TemplateListFragment, keeping every filter value in that
 * list's arguments Bundle rather than in this dialog. newInstance links the list and, on the first
 * opening only, saves a copy of its arguments under "B51". onCreateDialog builds the dialog
 * through createFilterDialog, which inflates the layout and copies the stored values into the
 * widgets. OK writes the widget values back and reloads the list, Cancel only refreshes the
 * toolbar filter icon, and the clean action resets and re-reads. rootView must be set before
 * restoreFilters or saveFilters runs, because both look up widgets through it.
 */
package com.beldetec.money.operation.template;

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
import com.beldetec.money.widget.SelectBox;

public class FilterDialogFragment extends BaseDialogFragment {

    protected View rootView;
    protected TemplateListFragment listFragment;

    /**
     * The copy is taken only while "B51" is absent, so it holds the arguments as they were before
     * this dialog first opened, and later openings never overwrite it.
     */
    public static FilterDialogFragment newInstance(TemplateListFragment listFragment) {
        FilterDialogFragment f = new FilterDialogFragment();
        f.setArguments(new Bundle());
        f.listFragment = listFragment;
        // The field listFragment is not kept when the dialog is recreated; the target fragment is
        // what lets createFilterDialog find the list again.
        f.setTargetFragment(listFragment, 0);
        if (!f.listFragment.getArguments().containsKey("B51")) {
            Bundle filter = (Bundle) f.listFragment.getArguments().clone();
            f.listFragment.getArguments().putBundle("B51", filter);
        }
        return f;
    }

    private void setRootViewAndLoad(View rootView) {
        this.rootView = rootView;
        restoreFilters();
    }

    /**
     * Each value is applied only when it is above 0, so a missing key or a stored 0 leaves the
     * widget at its default. If an id was stored without its name, the SelectBox gets the text
     * "ERROR".
     */
    private void restoreFilters() {
        Bundle params = listFragment.getArguments();
        long value = params.getLong("B5", 0);
        if (value > 0) {
            ((DateTimeBox) rootView.findViewById(R.id.from_date)).setTimeAndRefresh(value);
        }
        value = params.getLong("B6", 0);
        if (value > 0) {
            ((DateTimeBox) rootView.findViewById(R.id.to_date)).setTimeAndRefresh(value);
        }
        value = params.getLong("B8", 0);
        if (value > 0) {
            ((SelectBox) rootView.findViewById(R.id.currency)).restoreEntity(value, params.getString("B9", "ERROR"));
        }
        value = params.getLong("B14", 0);
        if(value > 0){
            ((SelectBox) rootView.findViewById(R.id.account)).restoreEntity(value, params.getString("B15", "ERROR"));
        }
    }

    public void performHapticFeedback(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }


    @Override
    protected void onCleanFilterClicked() {
        performHapticFeedback(rootView);
        // The steps run in this order: the base class handles the list's arguments first, then the
        // list clears the widgets, then restoreFilters shows whatever values remain.
        restoreFilterState(listFragment.getArguments());
        listFragment.clearValue(rootView);
        restoreFilters();
    }

    /**
     * Returns null when no list is attached, neither from newInstance nor as the target fragment.
     */
    public AppCompatDialog createFilterDialog(Bundle savedInstanceState) {
        // This covers a dialog recreated by the framework, where only the target fragment still
        // points at the list.
        if (listFragment == null && getTargetFragment() instanceof TemplateListFragment) {
            listFragment = (TemplateListFragment) getTargetFragment();
        }
        if (listFragment == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_operation_template_list_filter, null);
        setRootViewAndLoad(root);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(root)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        // Cancel writes nothing back, so the icon reflects the arguments as they
                        // were before the dialog opened.
                        updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // Saving runs first so that the icon is computed from the arguments that
                        // were just written.
                        saveFilters();
                        updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                    }
                }).create();
        setupDialog(dialog);
        return dialog;
    }


    /**
     * An empty from-date is stored as 0, which restoreFilters then skips, while an empty to-date
     * is stored as the box's current end date. A currency or account without a valid entity has
     * its keys removed, so getTypeTitle reads 0 and adds no condition for it. The list then
     * reloads and refreshes from the updated arguments.
     */
    protected void saveFilters() {
        Bundle params = listFragment.getArguments();
        params.putLong("B5", ((DateTimeBox) rootView.findViewById(R.id.from_date)).getTimeOrZero());
        params.putLong("B6", ((DateTimeBox) rootView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        SelectBox currencyBox = ((SelectBox) rootView.findViewById(R.id.currency));
        if (currencyBox.hasValidEntity()) {
            params.putLong("B8", currencyBox.getEntityId());
            params.putString("B9", currencyBox.getEntityName());
        } else {
            params.remove("B8");
            params.remove("B9");
        }

        SelectBox accountBox = ((SelectBox) rootView.findViewById(R.id.account));
        if(accountBox.hasValidEntity()){
            params.putLong("B14", accountBox.getEntityId());
            params.putString("B15", accountBox.getEntityName());
        }else{
            params.remove("B14");
            params.remove("B15");
        }

        listFragment.listHelper.reload();
        listFragment.listHelper.refreshIfVisible(true);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createFilterDialog(savedInstanceState);
    }
}
