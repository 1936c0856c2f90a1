/*
 * Filter dialog that edits the purchase report's filter, which is kept as keys in the report
 * fragment's argument Bundle. buildDialog inflates the layout, and restoreFilterValues copies the
 * Bundle into the date, select and spinner boxes. OK runs saveFilterValues, which writes the boxes
 * back into the Bundle, removes cleared selections and calls the report's isTrashLearned. Cancel
 * writes nothing and only refreshes the toolbar filter icon, and the neutral button opens
 * SaveReportDialog. fillValues writes the same boxes into ContentValues under a separate set of
 * keys.
 */
package com.beldetec.money.report.purchase;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.report.AbstractFilterFragment;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;

public class PurchaseFilterDialog extends AbstractFilterFragment {

    protected PurchaseReportFragment report;
    protected View dialogView;

    public static PurchaseFilterDialog newInstance(
            final PurchaseReportFragment report) {
        final PurchaseFilterDialog f = new PurchaseFilterDialog();
        f.setArguments(new Bundle());
        // The report is passed in here rather than through the arguments, and kept as the target
        // fragment. buildDialog restores it from the target, and returns null when neither is set.
        f.report = report;
        f.setTargetFragment(report, 0);
        // Keep a single snapshot of the report's arguments under "B51".
        if (!f.report.getArguments().containsKey("B51")) {
            f.report.getArguments().putBundle("B51",
                (Bundle) f.report.getArguments().clone());
        }
        return f;
    }

    /**
     * dialogView must be assigned before restoreFilterValues, because every widget lookup there
     * goes through it.
     */
    private void bindView(final View dialogView) {
        this.dialogView = dialogView;
        restoreFilterValues();
    }

    private void showPickerDialog() {
        SaveReportDialog.newInstance(report, this).show(
            report.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    /**
     * An id key that is absent or 0 reads as 0 and leaves its box as inflated. A present id with
     * no name shows "ERROR". Each selection's id and name are read in pairs (B10/B11, B8/B9,
     * B14/B15, and the goods arrays B44/B45).
     */
    private void restoreFilterValues() {
        final Bundle args = report.getArguments();
        final long fromDate = args.getLong("B5", 0L);
        // A from date saved as 0 by getTimeOrZero, meaning the box was empty, is skipped here, so
        // the box stays empty on the next opening.
        if (fromDate > 0) {
            ((DateTimeBox) this.dialogView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }
        final long toDate = args.getLong("B6", 0);
        if (toDate > 0) {
            ((DateTimeBox) this.dialogView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }
        final long[] goodsIds = args.getLongArray("B44");
        if (goodsIds != null && goodsIds.length > 0) {
            ((SelectBox) this.dialogView.findViewById(R.id.goods)).restoreEntities(
                goodsIds, args.getStringArray("B45"));
        }
        final long projectId = args.getLong("B10", 0);
        if (projectId > 0) {
            ((SelectBox) this.dialogView.findViewById(R.id.project)).restoreEntity(
                projectId,
                args.getString("B11", "ERROR"));
        }
        final long currencyId = args.getLong("B8", 0);
        if (currencyId > 0) {
            ((SelectBox) this.dialogView.findViewById(R.id.currency)).restoreEntity(
                currencyId,
                args.getString("B9", "ERROR"));
        }
        final long accountId = args.getLong("B14", 0);
        if (accountId > 0) {
            ((SelectBox) dialogView.findViewById(R.id.account)).restoreEntity(accountId,
                    args.getString("B15", "ERROR"));
        }
        // The periodicity spinner is always populated, and it falls back to the WEEK key when
        // "B43" was never saved.
        String periodicity = args.getString("B43",
            PeriodType.WEEK.getKey());
        ((SpinnerBox) dialogView.findViewById(R.id.periodicity)).populate(
            buildPeriodicityOptions(), periodicity
        );
    }

    /**
     * The list order, from DAY through YEAR, is the spinner order, and each item pairs a
     * PeriodType key with its localized label.
     */
    private ArrayList<SpinnerBox.EntityItem> buildPeriodicityOptions() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        items.add(new SpinnerBox.EntityItem(PeriodType.DAY.getKey(), getString(PeriodType.DAY.getLabelResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.WEEK.getKey(), getString(PeriodType.WEEK.getLabelResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.MONTH.getKey(), getString(PeriodType.MONTH.getLabelResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.QUARTER.getKey(), getString(PeriodType.QUARTER.getLabelResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.HALF_YEAR.getKey(), getString(PeriodType.HALF_YEAR.getLabelResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.YEAR.getKey(), getString(PeriodType.YEAR.getLabelResId())));
        return items;
    }

    /**
     * Values are written as the boxes report them, with no validity check, under keys that differ
     * from those saveFilterValues uses in the Bundle.
     */
    @Override
    public void fillValues(final ContentValues args) {
        args.put("L5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTime());
        args.put("L6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTime());
        args.put("L21", ((SpinnerBox) dialogView.findViewById(R.id.periodicity)).getEntityKey());
        args.put("C75", ((SelectBox) dialogView.findViewById(R.id.account)).getEntityId());
        args.put("C46", ((SelectBox) dialogView.findViewById(R.id.currency)).getEntityId());
        args.put("C42", ((SelectBox) dialogView.findViewById(R.id.project)).getEntityId());
        args.put("C53", ((SelectBox) dialogView.findViewById(R.id.goods)).getEntityId());
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog,
                                        final Button okButton, final Button cancelButton,
                                        final Button neutralButton) {
        // Setting a listener directly on the button replaces AlertDialog's own handler, so this
        // click opens the save dialog without dismissing the filter, and the empty neutral
        // listener in buildDialog never fires.
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                performHapticFeedback(v);
                showPickerDialog();
            }
        });
    }

    /**
     * Haptic feedback only happens when the host activity is a MainActivity; otherwise this does
     * nothing.
     */
    public void performHapticFeedback(View v) {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).hapticFeedback(v);
    }

    @Override
    protected void onCleanFilterClicked() {
        performHapticFeedback(dialogView);
        // Both calls change the report's state first, and restoreFilterValues then re-reads the
        // Bundle so the boxes show whatever those calls left.
        restoreFilterState(report.getArguments());
        report.clearValue(dialogView);
        restoreFilterValues();
    }

    public AppCompatDialog buildDialog(final Bundle savedInstanceState) {
        // After the fragment is recreated the report field is null, because only the target
        // fragment survives, so it is recovered here. If neither is available, onCreateDialog
        // returns null.
        if (report == null && getTargetFragment() instanceof PurchaseReportFragment) {
            report = (PurchaseReportFragment) getTargetFragment();
        }
        if (report == null) return null;
        final LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the AlertDialog supplies the container through setView.
        View dialogLayout = lf.inflate(R.layout.dialog_report_purchase_filter, null);
        bindView(dialogLayout);

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
            .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
            .setView(dialogLayout)
            .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    performHapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                    // The icon is recomputed from the unchanged arguments, because cancelling
                    // discards the edits made in the boxes.
                    updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                    dialog.dismiss();
                }
            })
            .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    performHapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
                    // Values are saved before the icon update so the icon reflects the new filter.
                    saveFilterValues();
                    updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                }
            })
            .setNeutralButton(getString(R.string.save_short_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }

            })
            .create();

        setupDialog(dialog);
        return dialog;
    }

    /**
     * Both dates are always written. An empty from date becomes 0, and an empty to date becomes
     * the current end date, so the Bundle never holds an empty to date.
     */
    protected void saveFilterValues() {
        final Bundle args = report.getArguments();
        args.putLong("B5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero());
        args.putLong("B6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        args.putString("B43", ((SpinnerBox) dialogView.findViewById(R.id.periodicity)).getEntityKey());

        // When preference "I70" is on, the dates are also kept in preferences. Here the to date
        // uses getTimeOrZero, so an empty box stores 0 under "I72" while the Bundle gets the
        // current end date.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }

        SelectBox project = (SelectBox) dialogView.findViewById(R.id.project);
        // If the box has no valid entity, both the id and name keys are removed, so
        // restoreFilterValues reads an id of 0 and leaves that box empty.
        if (project.hasValidEntity()) {
            args.putLong("B10", project.getEntityId());
            args.putString("B11", project.getEntityName());
        } else {
            args.remove("B10");
            args.remove("B11");
        }

        SelectBox goods = (SelectBox) dialogView.findViewById(R.id.goods);
        if (goods.hasValidEntity()) {
            args.putLongArray("B44", goods.getEntityIdsArray());
            args.putStringArray("B45", goods.getEntityNamesArray());
        } else {
            args.remove("B44");
            args.remove("B45");
        }

        SelectBox currencySelect = (SelectBox) dialogView.findViewById(R.id.currency);
        if (currencySelect.hasValidEntity()) {
            args.putLong("B8", currencySelect.getEntityId());
            args.putString("B9", currencySelect.getEntityName());
        } else {
            args.remove("B8");
            args.remove("B9");
        }

        SelectBox account = (SelectBox) dialogView.findViewById(R.id.account);
        if (account.hasValidEntity()) {
            args.putLong("B14", account.getEntityId());
            args.putString("B15", account.getEntityName());
        } else {
            args.remove("B14");
            args.remove("B15");
        }

        // Called only after every key is written, so the report acts on the complete new filter.
        report.isTrashLearned();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // This may return null when buildDialog has no report to attach to.
        return buildDialog(savedInstanceState);
    }

}
