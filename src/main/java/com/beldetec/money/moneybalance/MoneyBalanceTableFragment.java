/*
 * Inflates the table layout and passes its root view to the owning MoneyBalanceFragment through
 * assignView, both when the page is selected and on each resume once a report is known. The report
 * comes from setReport or from the ActivityHost in onFragmentSelected, which must be a
 * MoneyBalanceFragment for the cast to succeed.
 */
package com.beldetec.money.moneybalance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

/**
 * Table page of the money balance report; it passes true to assignView, while the chart page
 * passes false.
 */
public class MoneyBalanceTableFragment extends SelectableFragment
{
    private MoneyBalanceFragment report;

    private void isTrashLearned()
    {
        report.assignView(true, getView());
    }

    @Override
    public void onFragmentSelected(ActivityHost activityHost)
    {
        report = (MoneyBalanceFragment)activityHost;
        isTrashLearned();
    }

    public void onVisibilityChanged(boolean visible)
    {
    }

    @Override
    public String getAppName()
    {
        return getActivity().getString(R.string.main_menu_money_balance);
    }

    @Override
    public int getPosition()
    {
        // The same string resource id serves as both the page title in getAppName and the position
        // value.
        return R.string.main_menu_money_balance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.report_money_balance_table, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resume may precede selection or setReport; with no report yet, the hand-off waits for
        // onFragmentSelected.
        if (report != null)
        {
            isTrashLearned();
        }
    }

    public void setReport(MoneyBalanceFragment report)
    {
        this.report = report;
    }
}
