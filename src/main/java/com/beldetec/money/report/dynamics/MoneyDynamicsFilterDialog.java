/*
 * A filter dialog for the money-dynamics report that reads and writes every filter value in the
 * host fragment's arguments Bundle, which acts as shared state between the two. newInstance links
 * the host and stores a snapshot of its first arguments under "B51". createFilterDialog inflates
 * the layout, and setView fills each widget from those arguments. OK copies the widgets back
 * through saveFilterState, which ends by calling host.isTrashLearned(), and then the toolbar
 * filter icon is refreshed. Reset calls restoreFilterState on the host arguments and repopulates
 * the widgets, while the neutral button is rewired in onDialogButtonsReady to open a
 * SaveReportDialog.
 */
package com.beldetec.money.report.dynamics;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.report.AbstractFilterFragment;
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.ReportType;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;
import java.util.Map;

public class MoneyDynamicsFilterDialog extends AbstractFilterFragment {


    /**
     * This can be null after the dialog is recreated, until createFilterDialog takes it back from
     * the target fragment.
     */
    protected MoneyDynamicsFragment host;
    /**
     * The inflated dialog layout; populateFields, fillValues, saveFilterState and the currency
     * helper all look widgets up through it, so createFilterDialog must have run first.
     */
    protected View view;


    /**
     * host is set here and kept as the target fragment, not in the dialog's own arguments, so an
     * instance built any other way has a null host unless the target fragment provides it.
     */
    public static MoneyDynamicsFilterDialog newInstance(MoneyDynamicsFragment host) {
        MoneyDynamicsFilterDialog dialog = new MoneyDynamicsFilterDialog();
        dialog.setArguments(new Bundle());
        dialog.host = host;
        dialog.setTargetFragment(host, 0);
        // keep a copy of the initial filter so it can be restored on reset
        if (!dialog.host.getArguments().containsKey("B51")) {
            // Bundle.clone is shallow and the snapshot sits inside the same Bundle. The
            // containsKey check means later openings never overwrite it, so it keeps the arguments
            // as they were at the first opening. This throws NullPointerException if the host has
            // no arguments.
            dialog.host.getArguments().putBundle("B51", (Bundle) dialog.host.getArguments().clone());
        }

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This returns null when createFilterDialog finds no host.
        return createFilterDialog(savedInstanceState);
    }

    /**
     * The view is assigned before populateFields because populateFields reads every widget from
     * it.
     */
    private void setView(View view) {
        this.view = view;
        populateFields();
    }

    /**
     * This opens a SaveReportDialog for the host, with this dialog passed in, on the main
     * activity's support fragment manager and tagged with its class name.
     */
    private void showDateRangePicker() {
        SaveReportDialog dialog = SaveReportDialog.newInstance(host, this);
        dialog.show(host.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    /**
     * Dates and select boxes are filled only when their stored value is positive, because getLong
     * falls back to 0 when a key is missing. Absent filters are skipped rather than blanked. When
     * an id is stored without its name, the literal "ERROR" is passed as the name.
     */
    private void populateFields() {
        final Bundle args = host.getArguments();
        final long fromDate = args.getLong("B5", 0);
        if (fromDate > 0) {
            final DateTimeBox fromDateBox = (DateTimeBox) view.findViewById(R.id.from_date);
            fromDateBox.setTimeAndRefresh(fromDate);
        }

        final long toDate = args.getLong("B6", 0);
        if (toDate > 0) {
            final DateTimeBox toDateBox = (DateTimeBox) view.findViewById(R.id.to_date);
            toDateBox.setTimeAndRefresh(toDate);
        }

        // Categories are stored as parallel arrays, ids under "B41" and names under "B42", and
        // both are handed over together.
        final long[] categoryIds = args.getLongArray("B41");
        if (categoryIds != null && categoryIds.length > 0) {
            final SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
            categoryBox.restoreEntities(categoryIds, args.getStringArray("B42"));
        }

        final long partyId = args.getLong("B31", 0);
        if (partyId > 0) {
            final SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
            partyBox.restoreEntity(Long.valueOf(partyId), args.getString("B32", "ERROR"));
        }

        final long projectId = args.getLong("B10", 0);
        if (projectId > 0) {
            final SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
            projectBox.restoreEntity(Long.valueOf(projectId), args.getString("B11", "ERROR"));
        }

        final long currencyId = args.getLong("B8", 0);
        if (currencyId > 0) {
            final SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
            currencyBox.restoreEntity(Long.valueOf(currencyId), args.getString("B9", "ERROR"));
        }

        final long accountId = args.getLong("B14", 0);
        if (accountId > 0) {
            final SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
            accountBox.restoreEntity(Long.valueOf(accountId), args.getString("B15", "ERROR"));
        }

        // Unlike the select boxes, both spinners are always populated, falling back to the week
        // key and the TransactionDirection.ANY code when nothing is saved.
        final String periodicityId = args.getString("B43", PeriodType.WEEK.getKey());
        SpinnerBox periodicityBox = (SpinnerBox) view.findViewById(R.id.periodicity);
        periodicityBox.populate(periodicityOptions(), periodicityId);

        final String typeId = args.getString("B7", TransactionDirection.ANY.getCode());
        SpinnerBox operatinoTypeBox = (SpinnerBox) view.findViewById(R.id.type);
        operatinoTypeBox.populate(typeOptions(), typeId);

        // This must run after view is set, because it looks up the reporting-currency spinner and
        // its container.
        updateAccountingCurrencyVisibility(host.getMainActivity(), args);

        ((CheckBox) view.findViewById(R.id.show_all_operation_types)).setChecked(args.getBoolean("B53", false));
    }

    /**
     * Six periodicity options, in order from day to year. Their keys are what saveFilterState
     * stores under "B43" and what populateFields selects from.
     */
    private ArrayList<SpinnerBox.EntityItem> periodicityOptions() {
        ArrayList<SpinnerBox.EntityItem> options = new ArrayList<SpinnerBox.EntityItem>();
        options.add(new SpinnerBox.EntityItem(PeriodType.DAY.getKey(), getString(PeriodType.DAY.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(PeriodType.WEEK.getKey(), getString(PeriodType.WEEK.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(PeriodType.MONTH.getKey(), getString(PeriodType.MONTH.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(PeriodType.QUARTER.getKey(), getString(PeriodType.QUARTER.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(PeriodType.HALF_YEAR.getKey(), getString(PeriodType.HALF_YEAR.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(PeriodType.YEAR.getKey(), getString(PeriodType.YEAR.getTitleRes())));
        return options;
    }

    /**
     * This exports the live widget state, not the saved arguments, under its own keys. Each select
     * box contributes only getEntityId, so the category entry is a single value, whereas
     * saveFilterState stores the full id and name arrays.
     */
    @Override
    public void fillValues(ContentValues vals) {
        DateTimeBox fromDateBox = (DateTimeBox) view.findViewById(R.id.from_date);
        vals.put("L5", fromDateBox.getTime());

        DateTimeBox toDateBox = (DateTimeBox) view.findViewById(R.id.to_date);
        vals.put("L6", toDateBox.getTime());

        SpinnerBox typeBox = (SpinnerBox) view.findViewById(R.id.type);
        vals.put("L20", typeBox.getEntityKey());

        SpinnerBox periodBox = (SpinnerBox) view.findViewById(R.id.periodicity);
        vals.put("L21", periodBox.getEntityKey());

        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        vals.put("C75", accountBox.getEntityId());

        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        vals.put("C46", currencyBox.getEntityId());

        SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
        vals.put("C42", projectBox.getEntityId());

        SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        vals.put("C26", categoryBox.getEntityId());

        CheckBox onlyDefaultCurrencyCheckBox = (CheckBox) view.findViewById(R.id.show_all_operation_types);
        // The same checkbox that saveFilterState stores as boolean "B53" is written here as an
        // integer, 1 or 0.
        vals.put("M19", onlyDefaultCurrencyCheckBox.isChecked() ? 1 : 0);

        SpinnerBox reportCurrencyBox = (SpinnerBox) view.findViewById(R.id.accounting_currency);
        vals.put("M26", reportCurrencyBox.getEntityKey());

        SelectBox personBox = (SelectBox) view.findViewById(R.id.party);
        vals.put("C83", personBox.getEntityId());
    }


    /**
     * This replaces the neutral button's listener on the Button itself, so a click gives haptic
     * feedback and opens the SaveReportDialog in place of the builder's empty listener.
     */
    @Override
    protected void onDialogButtonsReady(DialogInterface dialog, Button btn_ok, Button btn_resetFilter, Button btn_saveFilter) {
        btn_saveFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performHapticFeedback(v);
                showDateRangePicker();
            }
        });

    }

    public void performHapticFeedback(View view) {
        // Outside a MainActivity this does nothing.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.hapticFeedback(view);
        }
    }

    /**
     * This fills the reporting-currency spinner with the saved "B54" key, then hides its whole box
     * when the activity hides accounting currency, when no "K54" preference exists, or when "K54"
     * equals the default currency "K6". For example, K6=3 and K54=3 hides the box, while K54=5
     * leaves it visible. It only ever sets GONE, so a repopulate never shows the box again.
     */
    protected void updateAccountingCurrencyVisibility(final MainActivity activity, Bundle bundle) {
        // Falls back to ReportCurrency.BASE when no reporting currency was saved.
        String accountingCurrencyKey = bundle.getString("B54", ReportCurrency.BASE.getKey());
        SpinnerBox reportCurrencyBox = (SpinnerBox) view.findViewById(R.id.accounting_currency);
        reportCurrencyBox.populate(buildSpinnerItems(activity), accountingCurrencyKey);

        Map<String, ?> prefs = activity.getAppPrefs().getAll();
        // These casts throw ClassCastException if either preference was stored as something other
        // than a long.
        Long defaultCurrencyId = (Long) prefs.get("K6");
        Long preferredReportingCurrency = (Long) prefs.get("K54");
        if (activity.isAccountingCurrencyHidden() || preferredReportingCurrency == null || preferredReportingCurrency.equals(defaultCurrencyId)) {
            view.findViewById(R.id.accounting_currency_box).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCleanFilterClicked() {
        performHapticFeedback(view);
        restoreFilterState(host.getArguments());
        host.clearValue(view);
        populateFields();
    }

    public AppCompatDialog createFilterDialog(final Bundle savedInstanceState) {

        // This recovers the host when the dialog was rebuilt without newInstance, for example
        // after recreation.
        if (host == null && getTargetFragment() instanceof MoneyDynamicsFragment) {
            host = (MoneyDynamicsFragment) getTargetFragment();
        }
        // host is null when neither newInstance nor the target fragment supplied it, and then no
        // dialog is built.
        if (host == null) {
            return null;
        }

        final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        setView(factory.inflate(R.layout.dialog_report_money_dynamics_filter, null));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel saves nothing. It only refreshes the filter icon from the current
                        // arguments and then dismisses.
                        Button btnfCancel = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                        performHapticFeedback(btnfCancel);
                        Menu menu = host.getMainActivity().getToolbar().getMenu();
                        updateFilterIcon(menu.findItem(R.id.filter), host.getArguments());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Button btnOk = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        performHapticFeedback(btnOk);
                        // The state is saved before updateFilterIcon so that the icon reflects the
                        // new arguments.
                        saveFilterState();
                        Menu menu = host.getMainActivity().getToolbar().getMenu();
                        updateFilterIcon(menu.findItem(R.id.filter), host.getArguments());
                    }
                })
                .setNeutralButton(getString(R.string.save_short_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing must be override later by button.setOnClickListener
                    }
                })
                .create();

        setupDialog(dialog);
        return dialog;
    }

    /**
     * This writes each widget into the host arguments. The from date falls back with getTimeOrZero
     * and the to date with getTimeOrCurrentEndDate. Each select box writes its id and name pair
     * when it holds a valid entity; otherwise it removes both keys, so a stale id never outlives a
     * cleared field.
     */
    protected void saveFilterState() {
        Bundle arguments = host.getArguments();

        DateTimeBox fromDateBox = (DateTimeBox) view.findViewById(R.id.from_date);
        arguments.putLong("B5", fromDateBox.getTimeOrZero());

        DateTimeBox toDateBox = (DateTimeBox) view.findViewById(R.id.to_date);
        arguments.putLong("B6", toDateBox.getTimeOrCurrentEndDate());

        SpinnerBox typeBox = (SpinnerBox) view.findViewById(R.id.type);
        arguments.putString("B7", typeBox.getEntityKey());

        SpinnerBox periodBox = (SpinnerBox) view.findViewById(R.id.periodicity);
        arguments.putString("B43", periodBox.getEntityKey());

        SpinnerBox reportCurrencyBox = (SpinnerBox) view.findViewById(R.id.accounting_currency);
        arguments.putString("B54", reportCurrencyBox.getEntityKey());

        // The dates are mirrored into preferences only when "I70" is set, and there both use
        // getTimeOrZero, unlike the to date in the arguments.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
            BaseActivity.getDefaultPrefs().edit()
                    .putLong("I71", fromDateBox.getTimeOrZero())
                    .putLong("I72", toDateBox.getTimeOrZero())
                    .apply();
        }

        SelectBox partyBox = (SelectBox) view.findViewById(R.id.party);
        if (partyBox.hasValidEntity()) {
            arguments.putLong("B31", partyBox.getEntityId());
            arguments.putString("B32", partyBox.getEntityName());
        } else {
            arguments.remove("B31");
            arguments.remove("B32");
        }

        SelectBox projectBox = (SelectBox) view.findViewById(R.id.project);
        if (projectBox.hasValidEntity()) {
            arguments.putLong("B10", projectBox.getEntityId());
            arguments.putString("B11", projectBox.getEntityName());
        } else {
            arguments.remove("B10");
            arguments.remove("B11");
        }

        SelectBox categoryBox = (SelectBox) view.findViewById(R.id.category);
        if (categoryBox.hasValidEntity()) {
            arguments.putLongArray("B41", categoryBox.getEntityIdsArray());
            arguments.putStringArray("B42", categoryBox.getEntityNamesArray());
        } else {
            arguments.remove("B41");
            arguments.remove("B42");
        }

        SelectBox currencyBox = (SelectBox) view.findViewById(R.id.currency);
        if (currencyBox.hasValidEntity()) {
            arguments.putLong("B8", currencyBox.getEntityId());
            arguments.putString("B9", currencyBox.getEntityName());
        } else {
            arguments.remove("B8");
            arguments.remove("B9");
        }

        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        if (accountBox.hasValidEntity()) {
            arguments.putLong("B14", accountBox.getEntityId());
            arguments.putString("B15", accountBox.getEntityName());
        } else {
            arguments.remove("B14");
            arguments.remove("B15");
        }

        CheckBox multiCurrencyBox = (CheckBox) view.findViewById(R.id.show_all_operation_types);
        arguments.putBoolean("B53", multiCurrencyBox.isChecked());
        // This is called only after every key is written, so the host sees the complete filter.
        host.isTrashLearned();
    }

    /**
     * Nine report types are always listed. The two person types are appended, giving eleven, only
     * when the default preference "B42" is true. That is a preference key, separate from the "B42"
     * category-names key in the arguments Bundle.
     */
    public ArrayList<SpinnerBox.EntityItem> typeOptions() {
        ArrayList<SpinnerBox.EntityItem> options = new ArrayList<SpinnerBox.EntityItem>();
        options.add(new SpinnerBox.EntityItem(ReportType.BUDGET.getKey(), getString(ReportType.BUDGET.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_CATEGORY.getKey(), getString(ReportType.EXPENSE_BY_CATEGORY.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_CATEGORY.getKey(), getString(ReportType.INCOME_BY_CATEGORY.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PARTY.getKey(), getString(ReportType.EXPENSE_BY_PARTY.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PARTY.getKey(), getString(ReportType.INCOME_BY_PARTY.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PROJECT.getKey(), getString(ReportType.EXPENSE_BY_PROJECT.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PROJECT.getKey(), getString(ReportType.INCOME_BY_PROJECT.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_ACCOUNT.getKey(), getString(ReportType.EXPENSE_BY_ACCOUNT.getTitleRes())));
        options.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_ACCOUNT.getKey(), getString(ReportType.INCOME_BY_ACCOUNT.getTitleRes())));
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            options.add(new SpinnerBox.EntityItem(ReportType.EXPENSE_BY_PERSON.getKey(), getString(ReportType.EXPENSE_BY_PERSON.getTitleRes())));
            options.add(new SpinnerBox.EntityItem(ReportType.INCOME_BY_PERSON.getKey(), getString(ReportType.INCOME_BY_PERSON.getTitleRes())));
        }
        return options;
    }

}
