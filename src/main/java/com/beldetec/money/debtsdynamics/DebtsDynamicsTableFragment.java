/*
 * Table page of the debts dynamics report. It inflates the table layout and hands its root view to
 * the owning report through setPageView with true; the chart page passes false. The report comes
 * from setReport or from the ActivityHost in onFragmentSelected, whose cast requires a
 * DebtsDynamicsReportFragment. The view is handed over again on each resume.
 */
package com.beldetec.money.debtsdynamics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class DebtsDynamicsTableFragment extends SelectableFragment
{
    private DebtsDynamicsReportFragment report;

    private void isTrashLearned()
    {
        report.setPageView(true, getView());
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
        return inflater.inflate(R.layout.report_debts_dynamics_table, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skips the hand-off when resume comes before any report has been set.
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
