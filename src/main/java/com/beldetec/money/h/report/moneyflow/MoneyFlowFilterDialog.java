/*
 * Edits the money flow report's filters, which live in the report fragment's arguments Bundle
 * under short keys. newInstance links the dialog to the report and snapshots the arguments once.
 * buildDialog inflates the panel, and restoreFilters fills each widget from the arguments. OK runs
 * saveFilters, which writes the widgets back, removing the keys of unset entities, then clears the
 * report's drill stack and calls its isTrashLearned. Cancel leaves the arguments untouched, the
 * neutral button opens SaveReportDialog, and fillValues exposes the same panel values as
 * ContentValues.
 */
package com.beldetec.money.h.report.moneyflow;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.report.AbstractFilterFragment;
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.ReportType;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;
import java.util.Map;

public class MoneyFlowFilterDialog extends AbstractFilterFragment {
    protected View dialogView;
    /**
     * Every read and write of filter state goes through this report's getArguments(), so the
     * dialog holds no filter copy of its own.
     */
    protected MoneyFlowFragment report;

    public static MoneyFlowFilterDialog newInstance(MoneyFlowFragment report) {
        final MoneyFlowFilterDialog f = new MoneyFlowFilterDialog();
        f.setArguments(new Bundle());
        // report is a plain field and is not saved with the fragment's state; it is also set as
        // the target fragment, from which a recreated dialog restores it.
        f.report = report;
        f.setTargetFragment(report, 0);
        // keep a copy of the report's filters as they were before editing
        if (!f.report.getArguments().containsKey("B51")) {
            // Bundle.clone is a shallow copy. Because the key is checked first, a second
            // newInstance keeps the first snapshot rather than overwriting it with already edited
            // filters.
            f.report.getArguments().putBundle("B51", (Bundle) f.report.getArguments().clone());
        }
        return f;
    }

    /**
     * restoreFilters looks up every widget inside dialogView, so the field must be assigned before
     * it runs.
     */
    private void setDialogView(View dialogView) {
        this.dialogView = dialogView;
        restoreFilters();
    }

    /**
     * The picker is shown on the main activity's support fragment manager and receives both the
     * report and this dialog.
     */
    private void showPicker() {
        SaveReportDialog saveReportDialog = SaveReportDialog.newInstance(report, MoneyFlowFilterDialog.this);
        saveReportDialog.show(report.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    /**
     * Each filter is applied only when its id is above 0, which is the default getLong returns for
     * a missing key, so unset filters leave the widget in its inflated state. A present id with no
     * name shows the name "ERROR".
     */
    private void restoreFilters() {
        final Bundle args = report.getArguments();

        long dateFromLong = args.getLong("B5", 0);
        if (dateFromLong > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.from_date)).setTimeAndRefresh(dateFromLong);
        }

        long dateToLong = args.getLong("B6", 0);
        if (dateToLong > 0) {
            ((DateTimeBox) dialogView.findViewById(R.id.to_date)).setTimeAndRefresh(dateToLong);
        }

        long[] categorList = args.getLongArray("B41");
        if (categorList != null && categorList.length > 0) {
            // Ids in B41 and names in B42 are written together by saveFilters, so the two arrays
            // are expected to match in order and length.
            String[] categoryNames = args.getStringArray("B42");
            ((SelectBox) dialogView.findViewById(R.id.category)).restoreEntities(categorList, categoryNames);
        }

        long partyId = args.getLong("B31", 0);
        if (partyId > 0) {
            String partyName = args.getString("B32", "ERROR");
            ((SelectBox) dialogView.findViewById(R.id.party)).setEntity(partyId, partyName);
        }

        long projectId = args.getLong("B10", 0);
        if (projectId > 0) {
            String projectName = args.getString("B11", "ERROR");
            ((SelectBox) dialogView.findViewById(R.id.project)).setEntity(projectId, projectName);
        }

        long currencyId = args.getLong("B8", 0);
        if (currencyId > 0) {
            String currencyName = args.getString("B9", "ERROR");
            ((SelectBox) dialogView.findViewById(R.id.currency)).setEntity(currencyId, currencyName);
        }

        long accountId = args.getLong("B14", 0);
        if (accountId > 0) {
            String accountName = args.getString("B15", "ERROR");
            ((SelectBox) dialogView.findViewById(R.id.account)).setEntity(accountId, accountName);
        }

        // Falls back to the ReportCurrency.BASE code when no accounting currency has been saved.
        String accountingCurrencyCode = args.getString("B54", ReportCurrency.BASE.getCode());
        ((SpinnerBox) dialogView.findViewById(R.id.accounting_currency)).populate(buildSpinnerItems(report.getMainActivity()), accountingCurrencyCode);


        final SharedPreferences prefs = report.getMainActivity().getAppPrefs();
        final Map<String, ?> defaultsMap = prefs.getAll();
        // These preference values are cast to Long, so K6 and K54 must have been stored as longs
        // or the cast throws.
        final Long personalCurrencyId = (Long) defaultsMap.get("K6");
        final Long companyCurrencyId = (Long) defaultsMap.get("K54");

        // The accounting currency row stays visible only when no voice result is pending and a
        // company currency exists that differs from the personal one. For example, K6=3 and K54=5
        // shows it; K6=3 and K54=3, or no K54, hides it.
        final boolean isTherePersonalAndCompanyCurrency = !report.getMainActivity().isVoiceResultPending() && !(companyCurrencyId == null || (companyCurrencyId.equals(personalCurrencyId)));

        if (!isTherePersonalAndCompanyCurrency) {
            dialogView.findViewById(R.id.accounting_currency_box).setVisibility(View.GONE);
        }

        // Without a saved type, the spinner is preselected with the TransactionDirection.ANY code.
        final String type = args.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox) dialogView.findViewById(R.id.type)).populate(buildTypeOptions(), type);
    }

    @Override
    public void fillValues(ContentValues ct) {
        ct.put("L5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTime());
        ct.put("L6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTime());
        ct.put("L20", ((SpinnerBox) dialogView.findViewById(R.id.type)).getEntityKey());
        ct.put("C75", ((SelectBox) dialogView.findViewById(R.id.account)).getEntityId());
        ct.put("C46", ((SelectBox) dialogView.findViewById(R.id.currency)).getEntityId());
        ct.put("C42", ((SelectBox) dialogView.findViewById(R.id.project)).getEntityId());
        ct.put("C26", ((SelectBox) dialogView.findViewById(R.id.category)).getEntityId());
        ct.put("M26", ((SpinnerBox) dialogView.findViewById(R.id.accounting_currency)).getEntityKey());
        ct.put("C83", ((SelectBox) dialogView.findViewById(R.id.party)).getEntityId());
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, final Button okButton, final Button cancelButton, final Button saveButton) {
        // Replacing the neutral Button's listener here overrides the builder's empty handler, so
        // pressing it opens the save picker without the AlertDialog dismissing itself.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveHapticFeedback(v);
                showPicker();
            }
        });
    }

    public void giveHapticFeedback(View v) {
        // When the host activity is not a MainActivity, no feedback is given and nothing else
        // happens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        giveHapticFeedback(dialogView);
        restoreFilterState(report.getArguments());
        report.clearValue(dialogView);
        restoreFilters();
    }

    /**
     * Returns null when no report is attached, neither from newInstance nor as the target fragment.
     */
    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system loses the plain report field, so it is recovered from
        // the target fragment set in newInstance.
        if (report == null && getTargetFragment() instanceof MoneyFlowFragment) {
            report = (MoneyFlowFragment) getTargetFragment();
        }
        if (report == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_report_money_flow_filter, null);
        // setDialogView must run before the builder below, because setView reads dialogView and
        // restoreFilters has to have filled the widgets by then.
        setDialogView(v);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        AlertDialog alertDialog = (AlertDialog) d;
                        View view = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        giveHapticFeedback(view);
                        // Cancel saves nothing; it only refreshes the toolbar filter icon from the
                        // unchanged arguments before dismissing.
                        updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                        d.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AlertDialog alertDialog = (AlertDialog) d;
                        View view = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        giveHapticFeedback(view);
                        // saveFilters runs first so that the filter icon is computed from the
                        // newly written arguments.
                        saveFilters();
                        updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                    }
                })
                .setNeutralButton(getString(R.string.save_short_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog d = dialogBuilder.create();

        setupDialog(d);

        return d;
    }

    /**
     * Stores the filter panel values in the report's arguments and reloads the report.
     */
    protected void saveFilters() {
        final Bundle args = report.getArguments();

        // An empty from date is stored as 0, which restoreFilters treats as no filter. An empty to
        // date is stored by getTimeOrCurrentEndDate instead of as zero.
        args.putLong("B5", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero());
        args.putLong("B6", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        args.putString("B7", ((SpinnerBox) dialogView.findViewById(R.id.type)).getEntityKey());
        args.putString("B54", ((SpinnerBox) dialogView.findViewById(R.id.accounting_currency)).getEntityKey());

        // When the I70 preference is on, the dates are also kept in default preferences. Here the
        // to date uses getTimeOrZero, so an empty end date is stored as 0 in I72 while B6 gets the
        // fallback.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero())
                    .putLong("I72", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrZero())
                    .apply();
        }

        final SelectBox projectBox = (SelectBox) dialogView.findViewById(R.id.project);
        // Each entity filter is stored as an id and name pair only when the box holds a valid
        // entity. Otherwise both keys are removed, so restoreFilters later reads id 0 and skips
        // it.
        if (projectBox.hasValidEntity()) {
            args.putLong("B10", projectBox.getEntityId());
            args.putString("B11", projectBox.getEntityName());
        } else {
            args.remove("B10");
            args.remove("B11");
        }

        final SelectBox partyBox = (SelectBox) dialogView.findViewById(R.id.party);
        if (partyBox.hasValidEntity()) {
            args.putLong("B31", partyBox.getEntityId());
            args.putString("B32", partyBox.getEntityName());
        } else {
            args.remove("B31");
            args.remove("B32");
        }

        final SelectBox categoryBox = (SelectBox) dialogView.findViewById(R.id.category);
        if (categoryBox.hasValidEntity()) {
            // The category box can hold several entities, so ids and names are stored as parallel
            // arrays rather than a single pair.
            args.putLongArray("B41", categoryBox.getEntityIdsArray());
            args.putStringArray("B42", categoryBox.getEntityNamesArray());
        } else {
            args.remove("B41");
            args.remove("B42");
        }

        final SelectBox currencyBox = (SelectBox) dialogView.findViewById(R.id.currency);
        if (currencyBox.hasValidEntity()) {
            args.putLong("B8", currencyBox.getEntityId());
            args.putString("B9", currencyBox.getEntityName());
        } else {
            args.remove("B8");
            args.remove("B9");
        }

        final SelectBox accountBox = (SelectBox) dialogView.findViewById(R.id.account);
        if (accountBox.hasValidEntity()) {
            args.putLong("B14", accountBox.getEntityId());
            args.putString("B15", accountBox.getEntityName());
        } else {
            args.remove("B14");
            args.remove("B15");
        }

        // The drill stack is cleared before isTrashLearned runs on the report, so no drill level
        // left from the previous filters remains when the report is refreshed.
        report.clearDrillStack();
        report.isTrashLearned();
    }

    public ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        // Eight expense and income options are always listed in this fixed order, and the spinner
        // shows them in that same order.
        final ArrayList<SpinnerBox.EntityItem> list = new ArrayList<>();
        list.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_CATEGORY.getCode(), getString(ReportType.EXPENSE_BY_CATEGORY.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_CATEGORY.getCode(), getString(ReportType.INCOME_BY_CATEGORY.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PARTY.getCode(), getString(ReportType.EXPENSE_BY_PARTY.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PARTY.getCode(), getString(ReportType.INCOME_BY_PARTY.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PROJECT.getCode(), getString(ReportType.EXPENSE_BY_PROJECT.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PROJECT.getCode(), getString(ReportType.INCOME_BY_PROJECT.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_ACCOUNT.getCode(), getString(ReportType.EXPENSE_BY_ACCOUNT.getLabelRes())));
        list.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_ACCOUNT.getCode(), getString(ReportType.INCOME_BY_ACCOUNT.getLabelRes())));

        // B42 here is a key in the default preferences, separate from the B42 category-names key
        // in the report arguments. When true, it adds two person options, for ten in all.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            list.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PERSON.getCode(), getString(ReportType.EXPENSE_BY_PERSON.getLabelRes())));
            list.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PERSON.getCode(), getString(ReportType.INCOME_BY_PERSON.getLabelRes())));
        }

        return list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passes on buildDialog's result, which is null when no report could be found.
        return buildDialog(savedInstanceState);
    }
}
