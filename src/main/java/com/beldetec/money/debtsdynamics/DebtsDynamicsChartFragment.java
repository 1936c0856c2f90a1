/*
 * Chart page of the debts dynamics report. It inflates the chart layout and hands its root view to
 * the owning report through setPageView with false; the table page passes true. The hand-off
 * happens on selection, and again on every resume once a report is known. The report comes from
 * setReport or from the ActivityHost given to onFragmentSelected, which must be a
 * DebtsDynamicsReportFragment or the cast fails.
 */
package com.beldetec.money.debtsdynamics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class DebtsDynamicsChartFragment extends SelectableFragment
{
    private DebtsDynamicsReportFragment report;

    private void isTrashLearned()
    {
        report.setPageView(false, getView());
    }

    @Override
    public void onFragmentSelected(ActivityHost activityHost)
    {
        report = (DebtsDynamicsReportFragment)activityHost;
        isTrashLearned();
    }

    public void onVisibilityChanged(boolean visible)
    {
    }

    @Override
    public String getAppName()
    {
        return getActivity().getString(R.string.main_menu_debts_dynamics);
    }

    @Override
    public int getPosition()
    {
        return R.string.main_menu_debts_dynamics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.report_debts_dynamics_chart, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resume can come before selection or setReport, while report is still null; the hand-off
        // then waits for onFragmentSelected.
        if (report != null)
        {
            isTrashLearned();
        }
    }

    public void setReport(DebtsDynamicsReportFragment report)
    {
        this.report = report;
    }
}
