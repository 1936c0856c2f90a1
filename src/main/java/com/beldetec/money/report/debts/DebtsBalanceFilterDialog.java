/*
 * Filter dialog for the debts balance report. It reads the report fragment's argument bundle into
 * the date, currency, party and type widgets, and on OK writes the widgets back into that same
 * bundle. Those arguments are the shared state; the dialog keeps no filter values of its own
 * between openings. Its neutral button opens SaveReportDialog with this dialog as the value
 * writer, and that dialog later pulls the current widget values through fillValues.
 */
package com.beldetec.money.report.debts;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.party.DebtType;
import com.beldetec.money.report.AbstractFilterFragment;
import com.beldetec.money.report.SaveReportDialog;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;

import java.util.ArrayList;

public class DebtsBalanceFilterDialog extends AbstractFilterFragment
{
    /**
     * Report whose arguments hold the filters; after recreation it is restored from the target
     * fragment.
     */
    protected DebtsReportFragment report;
    protected View dialogView;

    public DebtsBalanceFilterDialog()
    {
    }

    public static DebtsBalanceFilterDialog newInstance(DebtsReportFragment report)
    {
        DebtsBalanceFilterDialog frag = new DebtsBalanceFilterDialog();
        frag.setArguments(new Bundle());
        frag.report = report;
        frag.setTargetFragment(report, 0);
        // The copy is taken only once, so reopening the filter keeps the bundle as it was at the
        // first opening. Bundle.clone copies the mappings, not the objects they refer to.
        if(!frag.report.getArguments().containsKey("B51"))
        {
            frag.report.getArguments().putBundle("B51", (Bundle) frag.report.getArguments().clone());
        }
        return frag;
    }


    //------------------------------------------------------ methods ------------------------------------------------------------------------

    private void bindView(View view)
    {
        dialogView = view;
        restoreFilters();
    }


    private void showSaveDialog()
    {
        // Shown on the activity's fragment manager, while this filter dialog stays open behind it.
        SaveReportDialog.newInstance(report, this).show(report.getMainActivity().getSupportFragmentManager(), SaveReportDialog.class.getName());
    }

    private void restoreFilters()
    {
        Bundle arguments = report.getArguments();

        long date = arguments.getLong("B40", 0);
        // A zero or missing date leaves the widget at its initial value; currency and party ids
        // below work the same way.
        if(date > 0)
        {
            ((DateTimeBox) dialogView.findViewById(R.id.date)).setTimeAndRefresh(date);
        }

        // Currency and party are each stored as an id and name pair (B8/B9, B31/B32); the name
        // falls back to ERROR when only the id is present.
        long currencyId = arguments.getLong("B8", 0);
        if(currencyId > 0)
        {
            ((SelectBox) dialogView.findViewById(R.id.currency)).restoreEntity(currencyId,
                    arguments.getString("B9", "ERROR"));
        }

        long partyId = arguments.getLong("B31", 0);
        if(partyId > 0)
        {
            ((SelectBox) dialogView.findViewById(R.id.party)).restoreEntity(partyId,
                    arguments.getString("B32", "ERROR"));
        }

        // Without a stored type, the ANY code of TransactionDirection is passed as the key to
        // select among the DebtType options.
        String type = arguments.getString("B7", TransactionDirection.ANY.getCode());
        ((SpinnerBox) dialogView.findViewById(R.id.type)).populate(typeOptions(), type);
    }

    @Override
    public void fillValues(ContentValues values)
    {
        // Reads the widgets rather than the report's arguments, so a saved report gets whatever
        // the dialog shows now, even if OK was never pressed.
        values.put("L6", ((DateTimeBox) dialogView.findViewById(R.id.date)).getTime());
        values.put("L20", ((SpinnerBox) dialogView.findViewById(R.id.type)).getEntityKey());
        // Unlike in applyFilters, ids are written whether or not the box holds a valid entity.
        values.put("C83", ((SelectBox) dialogView.findViewById(R.id.party)).getEntityId());
        values.put("C46", ((SelectBox) dialogView.findViewById(R.id.currency)).getEntityId());
    }

    @Override
    protected void onDialogButtonsReady(DialogInterface dialog, Button positiveButton, Button negativeButton, Button neutralButton)
    {
        // Set on the button itself rather than through the builder's empty listener, so this
        // dialog is not dismissed and can serve as the value writer for the save dialog.
        neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hapticClick(v);
                showSaveDialog();
            }
        });
    }

    public void hapticClick(View v)
    {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).hapticFeedback(v);}
    }

    @Override
    protected void onCleanFilterClicked()
    {
        hapticClick(dialogView);
        // restoreFilters runs last, so the widgets show whatever the arguments hold after the two
        // calls above.
        restoreFilterState(report.getArguments());
        report.clearValue(dialogView);
        restoreFilters();
    }

    // ----------------------------------------------------------- dialog -----------------------------------------------


    public AppCompatDialog buildDialog(Bundle savedInstanceState)
    {
        // A recreated dialog has lost the plain field and gets the report back from its target
        // fragment.
        if(report == null && getTargetFragment() instanceof DebtsReportFragment)
        {
            report = (DebtsReportFragment) getTargetFragment();
        }
        if(report == null)
        {
            // neither newInstance nor the target fragment supplied a report
            return null;
        }


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindView(inflater.inflate(R.layout.dialog_report_debts_balance_filter, null));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        hapticClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        // Cancel changes no arguments but still refreshes the toolbar filter icon
                        // from them.
                        updateFilterIcon(DebtsBalanceFilterDialog.this.report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter),
                                DebtsBalanceFilterDialog.this.report.getArguments());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        hapticClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // The arguments are written before the icon update; after this listener
                        // returns, AlertDialog dismisses itself.
                        applyFilters();
                        updateFilterIcon(DebtsBalanceFilterDialog.this.report.getMainActivity().getToolbar().getMenu().findItem(R.id.filter),
                                DebtsBalanceFilterDialog.this.report.getArguments());
                    }
                })
                .setNeutralButton(getString(R.string.save_short_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create();
        setupDialog(dialog);
        return dialog;
    }


    protected void applyFilters()
    {
        Bundle arguments = report.getArguments();

        // Date and type are always written; currency and party are written or removed as pairs, so
        // restoreFilters never sees an id left over from an earlier choice.
        arguments.putLong("B40", ((DateTimeBox) dialogView.findViewById(R.id.date)).getTimeOrCurrentEndDate());
        arguments.putString("B7", ((SpinnerBox) dialogView.findViewById(R.id.type)).getEntityKey());

        SelectBox currency = (SelectBox) dialogView.findViewById(R.id.currency);
        if(currency.hasValidEntity())
        {
            arguments.putLong("B8", currency.getEntityId());
            arguments.putString("B9", currency.getEntityName());
        }
        else
        {
            // With both keys removed, restoreFilters leaves the currency box untouched the next
            // time.
            arguments.remove("B8");
            arguments.remove("B9");
        }

        SelectBox party = (SelectBox) dialogView.findViewById(R.id.party);
        if(party.hasValidEntity())
        {
            arguments.putLong("B31", party.getEntityId());
            arguments.putString("B32", party.getEntityName());
        }
        else
        {
            arguments.remove("B31");
            arguments.remove("B32");
        }

        // Called last, once every filter key above is in the report's arguments.
        report.isTrashLearned();
    }

    //------------------------------------------------------------------ entity data options ------------------------------------------

    public ArrayList<SpinnerBox.EntityItem> typeOptions()
    {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        // One option for each DebtType constant, in declaration order, labelled from its title
        // resource.
        for(DebtType type : DebtType.values()) {
            result.add(new SpinnerBox.EntityItem(type.getKey(), getString(type.getTitleResId())));
        }
        return result;
    }

    //------------------------------------------------------ interface events ---------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return buildDialog(savedInstanceState);
    }
}
