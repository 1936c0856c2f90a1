/*
 * Provides a filter dialog for the purchase list that reads and writes its filter values directly
 * in the list fragment's arguments Bundle, not in its own. newInstance links the dialog to the
 * list and keeps a one-time copy of the list's arguments. buildDialog inflates the form and fills
 * it from those arguments. OK writes the form back, optionally mirrors the dates into default
 * preferences, and reloads the list. Cancel only refreshes the toolbar filter icon, and clearing
 * the filter resets the state and the form, then refills the form.
 */
package com.beldetec.money.purchase;

import android.app.Activity;
import android.app.Dialog;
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
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;

public class PurchaseFilterDialog extends BaseDialogFragment {
    /**
     * Owner of the filter state: every read and write in this dialog goes through this fragment's
     * getArguments(), so it must be set before any view is bound.
     */
    protected PurchaseListFragment listFragment;
    protected View dialogView;

    public static PurchaseFilterDialog newInstance(PurchaseListFragment fragment) {
        PurchaseFilterDialog frag = new PurchaseFilterDialog();
        frag.setArguments(new Bundle());
        frag.listFragment = fragment;
        // The target fragment lets buildDialog find the list again when the framework recreates
        // the dialog without going through newInstance.
        frag.setTargetFragment(fragment, 0);

        // Copies the list's arguments under B51 only on the first call; later calls find the key
        // and keep that first copy.
        if (!frag.listFragment.getArguments().containsKey("B51")) {
            frag.listFragment.getArguments().putBundle("B51", (Bundle) frag.listFragment.getArguments().clone());
        }
        return frag;
    }

    private void bindView(View parent) {
        dialogView = parent;
        restoreFilterValues();
    }

    private void restoreFilterValues() {
        Bundle arguments = listFragment.getArguments();

        // Each value reaches its widget only when it is above zero, and a missing key reads as 0,
        // so cleared or unset filters leave the widget as it is. A stored id without its name key
        // restores with the name "ERROR".
        long fromDate = arguments.getLong("B5", 0);
        if (fromDate > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }
        long toDate = arguments.getLong("B6", 0);
        if (toDate > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }
        long currencyId = arguments.getLong("B8", 0);
        if (currencyId > 0) {
            ((SelectBox) dialogView.findViewById(R.id.currency)).restoreEntity(currencyId, arguments.getString("B9", "ERROR"));
        }
        long goodsId = arguments.getLong("B16", 0);
        if (goodsId > 0) {
            ((SelectBox) dialogView.findViewById(R.id.goods)).restoreEntity(goodsId, arguments.getString("B17", "ERROR"));
        }

        long accountId = arguments.getLong("B14", 0);
        if (accountId > 0) {
            ((SelectBox) dialogView.findViewById(R.id.account)).restoreEntity(accountId, arguments.getString("B15", "ERROR"));
        }
    }

    public void giveHapticFeedback(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        giveHapticFeedback(dialogView);

        // Order matters: the state is reset first, then the form is emptied, and
        // restoreFilterValues then refills the form from the reset arguments.
        restoreFilterState(listFragment.getArguments());

        listFragment.clearValue(dialogView);
        restoreFilterValues();
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {

        // listFragment is set through newInstance and, after recreation by the framework, restored
        // from the target fragment. A dialog with neither builds no dialog.
        if (listFragment == null && getTargetFragment() instanceof PurchaseListFragment) {
            listFragment = (PurchaseListFragment) getTargetFragment();
        }
        if (listFragment == null) {
            return null;
        }

        // Inflating with a null root gives a detached view, which the AlertDialog then hosts
        // through setView.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // This has to run before the builder, because setView reads dialogView and bindView is
        // what assigns it.
        bindView(inflater.inflate(R.layout.dialog_purchase_list_filter, null));


        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                        .setView(dialogView)
                        .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel writes nothing, so the icon is recomputed from the
                                // arguments as they were before the dialog was edited.
                                giveHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                                updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                giveHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                                // The values are saved before the icon update, so the icon
                                // reflects the arguments just written.
                                saveFilterValues();
                                updateFilterIcon(listFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), listFragment.getArguments());
                            }
                        })
                        .create();

        setupDialog(dialog);

        return dialog;
    }

    protected void saveFilterValues() {
        Bundle arguments = listFragment.getArguments();

        // B5 is always written, as 0 when the from-date box is empty, so getTypeTitle then uses 0
        // rather than its getStartMillis default. B6 falls back to getTimeOrCurrentEndDate, so it
        // is never left empty after a save.
        arguments.putLong("B5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero());
        arguments.putLong("B6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        
        // When preference I70 is true, both dates are also kept in I71 and I72. Both use
        // getTimeOrZero, so an empty to-date is stored there as 0, while B6 gets the current end
        // date.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }
        // The id and name keys are written or removed as a pair, so restoreFilterValues and
        // getTypeTitle never see an id without its name, and a removed id reads back as 0 (no
        // filter).
        if (((SelectBox) dialogView.findViewById(R.id.currency)).hasValidEntity()) {
            arguments.putLong("B8", ((SelectBox) dialogView.findViewById(R.id.currency)).getEntityId());
            arguments.putString("B9", ((SelectBox) dialogView.findViewById(R.id.currency)).getEntityName());
        } else {
            arguments.remove("B8");
            arguments.remove("B9");
        }
        if (((SelectBox) dialogView.findViewById(R.id.goods)).hasValidEntity()) {
            arguments.putLong("B16", ((SelectBox) dialogView.findViewById(R.id.goods)).getEntityId());
            arguments.putString("B17", ((SelectBox) dialogView.findViewById(R.id.goods)).getEntityName());
        } else {
            arguments.remove("B16");
            arguments.remove("B17");
        }
        if (((SelectBox) dialogView.findViewById(R.id.account)).hasValidEntity()) {
            arguments.putLong("B14", ((SelectBox) dialogView.findViewById(R.id.account)).getEntityId());
            arguments.putString("B15", ((SelectBox) dialogView.findViewById(R.id.account)).getEntityName());
        } else {
            arguments.remove("B14");
            arguments.remove("B15");
        }

        // The reload comes after every argument is written, so the rebuilt query picks up the new
        // filter values.
        listFragment.listHelper.reload();
        listFragment.listHelper.refreshIfVisible(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework asks for the dialog here, and the call may return null when no list
        // fragment can be found.
        return buildDialog(savedInstanceState);
    }
}
