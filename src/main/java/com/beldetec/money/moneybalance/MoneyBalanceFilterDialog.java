/*
 * Filter dialog for the money balance report. It maps a single date, currency, account, account
 * type and grouping between the report's argument Bundle and the dialog widgets. newInstance links
 * the dialog to its report and snapshots the report's arguments under B51 once. createDialog
 * inflates and fills the view, then builds an AlertDialog. OK writes the widgets back through
 * saveArguments and calls the report's isTrashLearned; the neutral button opens a
 * SaveReportDialog, which can read the widgets through fillValues.
 */
package com.beldetec.money.moneybalance;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.report.AbstractFilterFragment;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;

public class MoneyBalanceFilterDialog extends AbstractFilterFragment
{
    /**
     * Owns the argument Bundle that populateFields reads and saveArguments writes. It is restored
     * from the target fragment when the field is empty.
     */
    protected MoneyBalanceFragment report;
    /**
     * Assigned in bindView during createDialog; every widget lookup in this class depends on it.
     */
    protected View dialogView;

    public static MoneyBalanceFilterDialog newInstance(MoneyBalanceFragment report)
    {
        MoneyBalanceFilterDialog dialog = new MoneyBalanceFilterDialog();
        final Bundle args = new Bundle();
        dialog.setArguments(args);

        // report is not kept in the Bundle but in this field and as the target fragment, so a
        // recreated dialog restores it from the target; createDialog returns null without either.
        dialog.report = report;
        dialog.setTargetFragment(report, 0);

        // Cloned only while B51 is missing, so the first snapshot survives later openings and
        // edits.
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
        SaveReportDialog dialog = SaveReportDialog.newInstance(report, this);
        dialog.show(report.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    private void populateFields()
    {
        // Time and ids are applied only when positive, so absent keys leave the layout defaults. A
        // missing name with a present id shows "ERROR"; for example B8 = 4 without B9 restores
        // currency 4 as "ERROR".
        Bundle arguments = report.getArguments();
        long operatedAt = arguments.getLong("B40", 0);
        if (operatedAt > 0)
        {
            ((DateTimeBox)dialogView.findViewById(R.id.date)).setTimeAndRefresh(operatedAt);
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
        String groupBy = arguments.getString("B52", TransactionDirection.ANY.getCode());
        ((SpinnerBox)dialogView.findViewById(R.id.group_by)).populate(groupByItems(), groupBy);
        // The type spinner is filled from the account type items, falling back to the
        // TransactionDirection.ANY code when B7 is absent.
        String accountType = arguments.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox)dialogView.findViewById(R.id.type)).populate(currencyItems(), accountType);
    }

    private ArrayList<SpinnerBox.EntityItem> currencyItems()
    {
        // Returns the account type list built by AccountEditorFragment, which fills the type
        // spinner, not a currency list.
        return AccountEditorFragment.buildAccountTypeItems(report.getMainActivity(), true);
    }

    private ArrayList<SpinnerBox.EntityItem> groupByItems()
    {
        // Spinner order follows the add order: account, bank, owner.
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        items.add(new SpinnerBox.EntityItem(GroupBy.ACCOUNT.getCode(), getString(GroupBy.ACCOUNT.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(GroupBy.BANK.getCode(), getString(GroupBy.BANK.getTitleResId())));
        items.add(new SpinnerBox.EntityItem(GroupBy.OWNER.getCode(), getString(GroupBy.OWNER.getTitleResId())));
        return items;
    }

    @Override
    public void fillValues(ContentValues values)
    {
        // Writes its own key set, separate from the Bundle keys used by saveArguments. The date is
        // read with plain getTime.
        values.put("L6", ((DateTimeBox)dialogView.findViewById(R.id.date)).getTime());
        values.put("L20", ((SpinnerBox)dialogView.findViewById(R.id.type)).getEntityKey());
        values.put("C75", ((SelectBox)dialogView.findViewById(R.id.account)).getEntityId());
        values.put("C46", ((SelectBox)dialogView.findViewById(R.id.currency)).getEntityId());
        values.put("L21", ((SpinnerBox)dialogView.findViewById(R.id.group_by)).getEntityKey());
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button btnNegative, Button btnPositive, Button btnNeutral)
    {
        // A listener set on the Button replaces the AlertDialog's own handling, so the filter
        // stays open while the save dialog appears.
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
        // Only a MainActivity host gives haptic feedback.
        if (getActivity() instanceof MainActivity)
        {
            ((MainActivity)getActivity()).hapticFeedback(view);
        }
    }

    @Override
    protected void onCleanFilterClicked()
    {
        performHaptic(dialogView);
        // The arguments are reset through restoreFilterState and clearValue before populateFields
        // re-reads them into the widgets.
        restoreFilterState(report.getArguments());
        report.clearValue(dialogView);
        populateFields();
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState)
    {
        // A recreated dialog has an empty field but keeps its target fragment, which is used to
        // recover the report.
        if (report == null && getTargetFragment() instanceof MoneyBalanceFragment)
        {
            report = (MoneyBalanceFragment)getTargetFragment();
        }
        if (report == null)
        {
            return null;
        }

        // Inflated without a parent because setView attaches it; bindView fills the widgets first.
        LayoutInflater adbInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = adbInflater.inflate(R.layout.dialog_report_money_balance_filter, null);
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
                        // Cancel leaves the arguments untouched, refreshes the filter icon from
                        // them and dismisses.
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
                        // Saving comes before the icon update so the icon shows the new filter.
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

        // An empty date box is replaced by the current end date, not 0.
        args.putLong("B40", ((DateTimeBox)dialogView.findViewById(R.id.date)).getTimeOrCurrentEndDate());
        args.putString("B7", ((SpinnerBox)dialogView.findViewById(R.id.type)).getEntityKey());
        args.putString("B52", ((SpinnerBox)dialogView.findViewById(R.id.group_by)).getEntityKey());

        // Currency and account each store id and name together, or remove both keys.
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

        // Runs only after all keys above are in the report's arguments.
        report.isTrashLearned();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns null when createDialog has no report.
        return createDialog(savedInstanceState);
    }
}
