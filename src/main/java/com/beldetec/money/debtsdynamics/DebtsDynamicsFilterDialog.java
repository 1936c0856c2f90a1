/*
 * Filter dialog for the debts dynamics report. It reads the report's argument Bundle into date,
 * project, currency, account, periodicity and accounting-currency widgets. On OK it writes the
 * widget values back into that same Bundle, then calls the report's isTrashLearned. newInstance
 * ties the dialog to its report and takes a one-time snapshot of the report's arguments under B51.
 * createDialog, reached through onCreateDialog, inflates the view, fills it through bindView and
 * populateFields, and builds an AlertDialog with cancel, OK and save buttons; save opens a
 * SaveReportDialog, which can read the widgets through fillValues.
 */
package com.beldetec.money.debtsdynamics;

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
import com.beldetec.money.report.ReportCurrency;
import com.beldetec.money.report.PeriodType;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;
import java.util.Map;

public class DebtsDynamicsFilterDialog extends AbstractFilterFragment
{
    /**
     * Its argument Bundle is both the source and the destination of every filter value. It is set
     * by newInstance, or recovered from the target fragment in createDialog.
     */
    protected DebtsDynamicsReportFragment report;
    /**
     * Set in bindView, which runs inside createDialog, so every findViewById on it needs
     * createDialog to have run first.
     */
    protected View dialogView;

    public static DebtsDynamicsFilterDialog newInstance(DebtsDynamicsReportFragment report)
    {
        DebtsDynamicsFilterDialog dialog = new DebtsDynamicsFilterDialog();
        // The dialog's own arguments stay empty; all filter state lives in the report's arguments.
        final Bundle args = new Bundle();
        dialog.setArguments(args);

        // report is a plain field, not stored in the Bundle; it is also set as the target
        // fragment, so a dialog recreated through the default constructor restores it from there.
        // createDialog returns null when neither is available.
        dialog.report = report;
        dialog.setTargetFragment(report, 0);

        // The snapshot is taken only while B51 is absent, so later openings keep the state from
        // before the first edit instead of overwriting it. Bundle.clone is a shallow copy, and the
        // copy is stored inside the Bundle it was taken from.
        if (!dialog.report.getArguments().containsKey("B51"))
        {
            // 1 - деалем клон аргументов отчета
            Bundle savedArgumentsCache = (Bundle)dialog.report.getArguments().clone();
            // 2 - И СОХРАНЯЕМ их в спец. полэ
            dialog.report.getArguments().putBundle("B51", savedArgumentsCache);
        }
        return dialog;
    }

    private void bindView(View dialogView)
    {
        this.dialogView = dialogView;
        populateFields();
    }

    private void showSaveDialog()
    {
        // The save dialog receives both the report and this dialog, and is shown on the activity's
        // support fragment manager, tagged with its class name.
        SaveReportDialog dialog = SaveReportDialog.newInstance(report, this);
        dialog.show(report.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    private void populateFields()
    {
        // A value is applied only when it is positive, so a missing or zero time or id leaves the
        // widget at its layout default. A name falls back to "ERROR" when its id is present
        // without it; for example B10 = 7 with no B11 restores project 7 named "ERROR".
        Bundle arguments = report.getArguments();
        long fromDate = arguments.getLong("B5", 0);
        if (fromDate > 0)
        {
            ((DateTimeBox)dialogView.findViewById(R.id.from_date)).setTimeAndRefresh(fromDate);
        }
        long toDate = arguments.getLong("B6", 0);
        if (toDate > 0)
        {
            ((DateTimeBox)dialogView.findViewById(R.id.to_date)).setTimeAndRefresh(toDate);
        }
        long projectId = arguments.getLong("B10", 0);
        if (projectId > 0)
        {
            ((SelectBox)dialogView.findViewById(R.id.project)).restoreEntity(projectId,
                arguments.getString("B11", "ERROR"));
        }
        long currencyId = arguments.getLong("B8", 0);
        if (currencyId > 0)
        {
            ((SelectBox)dialogView.findViewById(R.id.currency)).restoreEntity(currencyId,
                arguments.getString("B9", "ERROR"));
        }
        long accountId = arguments.getLong("B14", 0);
        if (accountId > 0)
        {
            ((SelectBox)dialogView.findViewById(R.id.account)).restoreEntity(accountId,
                arguments.getString("B15", "ERROR"));
        }
        // When B43 is absent, periodicity falls back to the WEEK code.
        String divideBy = arguments.getString("B43", PeriodType.WEEK.getCode());
        ((SpinnerBox)dialogView.findViewById(R.id.periodicity)).populate(periodicityItems(), divideBy);

        // Runs after the other widgets are filled; besides filling the spinner, it can hide the
        // whole accounting currency box.
        setupAccountingCurrency(report.getMainActivity(), arguments);
    }

    private ArrayList<SpinnerBox.EntityItem> periodicityItems()
    {
        // The order in which items are added is the spinner order: day, week, month, quarter, half
        // year, year. Each item pairs a PeriodType code with its localized title.
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        items.add(new SpinnerBox.EntityItem(PeriodType.DAY.getCode(), getString(PeriodType.DAY.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.WEEK.getCode(), getString(PeriodType.WEEK.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.MONTH.getCode(), getString(PeriodType.MONTH.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.QUARTER.getCode(), getString(PeriodType.QUARTER.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.HALF_YEAR.getCode(), getString(PeriodType.HALF_YEAR.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(PeriodType.YEAR.getCode(), getString(PeriodType.YEAR.getTitleResId())));
        return items;
    }

    @Override
    public void fillValues(ContentValues values)
    {
        // Uses its own key set, not the Bundle keys written by saveArguments. It reads the dates
        // with plain getTime instead of the zero or end-date fallbacks.
        values.put("L5", ((DateTimeBox)dialogView.findViewById(R.id.from_date)).getTime());
        values.put("L6", ((DateTimeBox)dialogView.findViewById(R.id.to_date)).getTime());
        values.put("L21", ((SpinnerBox)dialogView.findViewById(R.id.periodicity)).getEntityKey());
        values.put("C75", ((SelectBox)dialogView.findViewById(R.id.account)).getEntityId());
        values.put("C46", ((SelectBox)dialogView.findViewById(R.id.currency)).getEntityId());
        values.put("C42", ((SelectBox)dialogView.findViewById(R.id.project)).getEntityId());
        values.put("M26",
            ((SpinnerBox)dialogView.findViewById(R.id.accounting_currency)).getEntityKey());
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button btnNegative, Button btnPositive, Button btnNeutral)
    {
        // Putting a listener on the Button itself replaces the AlertDialog's click handling, so
        // the filter stays open while the save dialog is shown.
        btnNeutral.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                performHaptic(view);
                showSaveDialog();
            }
        });
    }

    public void performHaptic(View view)
    {
        // Feedback is given only when the host is a MainActivity; any other host gets none.
        if (getActivity() instanceof MainActivity)
        {
            ((MainActivity)getActivity()).hapticFeedback(view);
        }
    }


    /**
     * The spinner defaults to the ReportCurrency.BASE code.
     */
    protected void setupAccountingCurrency(MainActivity mainActivity, Bundle reportArguments)
    {
        final String selectedBaseCurrency = reportArguments.getString("B54", ReportCurrency.BASE.getCode());
        ((SpinnerBox)dialogView.findViewById(R.id.accounting_currency)).populate(buildSpinnerItems(mainActivity),
            selectedBaseCurrency);

        // The box is hidden when the activity hides the accounting currency, when K54 is missing,
        // or when K54 equals K6. For example, K6 = 3 and K54 = 3 hides it, while K6 = 3 and K54 =
        // 5 keeps it shown.
        Map<String, ?> keys = mainActivity.getAppPrefs().getAll();
        Long logicBaseCurrencyId = (Long)keys.get("K6");
        Long physicalBaseCurrencyId = (Long)keys.get("K54");
        if (mainActivity.isAccountingCurrencyHidden()
            ||
        physicalBaseCurrencyId == null
            ||
        physicalBaseCurrencyId.equals(logicBaseCurrencyId))
        {
            dialogView.findViewById(R.id.accounting_currency_box).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCleanFilterClicked()
    {
        // The arguments are reset through restoreFilterState and the report's clearValue first, so
        // that populateFields then reads the reset state back into the widgets.
        performHaptic(dialogView);
        restoreFilterState(report.getArguments());
        report.clearValue(dialogView);
        populateFields();
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState)
    {
        // After the system recreates the dialog, the field is empty; the target fragment set in
        // newInstance still points at the report.
        if (report == null && getTargetFragment() instanceof DebtsDynamicsReportFragment)
        {
            report = (DebtsDynamicsReportFragment)getTargetFragment();
        }
        // Returns null when no report is attached, neither from newInstance nor as the target
        // fragment.
        if (report == null)
        {
            return null;
        }

        // Inflated with no parent because setView attaches it. bindView fills the widgets before
        // the builder uses them.
        LayoutInflater adbInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = adbInflater.inflate(R.layout.dialog_report_debts_dynamics_filter, null);
        bindView(dialogView);

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
            getActivity()).setCustomTitle(
            createTitleView(getString(R.string.filter), true, false))
                .setView(this.dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel writes nothing to the report arguments. It only refreshes the
                        // toolbar filter icon from their current state and dismisses.
                        performHaptic(((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        performHaptic(((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // The arguments are saved before the icon update, so the icon reflects the
                        // new filter; the AlertDialog dismisses itself after this handler.
                        saveArguments();
                        updateFilterIcon(report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), report.getArguments());
                    }
                })
                .setNeutralButton(getString(R.string.save_short_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // the real handler is set on the button in onDialogButtonsReady
                    }
                })
                .create();

        setupDialog(dialog);
        return dialog;
    }

    protected void saveArguments()
    {
        Bundle args = report.getArguments();
        // An empty from date is stored as 0, which populateFields skips. An empty to date is
        // replaced by getTimeOrCurrentEndDate instead.
        args.putLong("B5", ((DateTimeBox)dialogView.findViewById(R.id.from_date)).getTimeOrZero());
        args.putLong("B6", ((DateTimeBox)dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
        args.putString("B43", ((SpinnerBox)dialogView.findViewById(R.id.periodicity)).getEntityKey());
        args.putString("B54",
            ((SpinnerBox)dialogView.findViewById(R.id.accounting_currency)).getEntityKey());
        // When the I70 default preference is true, both dates are also kept in I71 and I72. Here
        // the to date uses getTimeOrZero, unlike the B6 value above. apply writes in the
        // background.
        if (BaseActivity.getDefaultPrefs().getBoolean("I70", false))
        {
            BaseActivity.getDefaultPrefs().edit()
                .putLong("I71", ((DateTimeBox)dialogView.findViewById(R.id.from_date))
                    .getTimeOrZero())
                .putLong("I72", ((DateTimeBox)dialogView.findViewById(R.id.to_date)).getTimeOrZero())
                .apply();
        }
        // Each entity filter either stores its id and name together or removes both keys. A
        // removed id then reads as 0 in populateFields, leaving that box empty.
        final SelectBox projectBox = (SelectBox)dialogView.findViewById(R.id.project);
        if (projectBox.hasValidEntity())
        {
            args.putLong("B10", projectBox.getEntityId());
            args.putString("B11", projectBox.getEntityName());
        }
        else
        {
            args.remove("B10");
            args.remove("B11");
        }
        final SelectBox currencyBox = (SelectBox)dialogView.findViewById(R.id.currency);
        if (currencyBox.hasValidEntity())
        {
            args.putLong("B8", currencyBox.getEntityId());
            args.putString("B9", currencyBox.getEntityName());
        }
        else
        {
            args.remove("B8");
            args.remove("B9");
        }
        final SelectBox accountBox = (SelectBox)dialogView.findViewById(R.id.account);
        if (accountBox.hasValidEntity())
        {
            args.putLong("B14", accountBox.getEntityId());
            args.putString("B15", accountBox.getEntityName());
        }
        else
        {
            args.remove("B14");
            args.remove("B15");
        }
        // Called only after every key above has been written into the report's arguments.
        report.isTrashLearned();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Can return null when createDialog finds no report.
        return createDialog(savedInstanceState);
    }
}
