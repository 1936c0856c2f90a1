/*
 * Page that shows the debts report as a table. Once it knows its report, it hands its root view to
 * that report through setView with true; the chart page passes false. The report arrives through
 * setReport or on selection, and the view is handed over again on every resume.
 */
package com.beldetec.money.report.debts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class DebtsTableFragment extends SelectableFragment
{
    private DebtsReportFragment report;

    public DebtsTableFragment()
    {
    }

        private void isTrashLearned()
        {
            report.setView(true, getView());
        }


    public void setReport(DebtsReportFragment report)
    {
        this.report = report;
    }


    @Override
    public void onFragmentSelected(ActivityHost hostFragment)
    {
        // Throws ClassCastException if the host is not a DebtsReportFragment.
        this.report = (DebtsReportFragment) hostFragment;
        isTrashLearned();
    }

    public void onVisibleChanged(boolean visible)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.report_debts_table, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skipped until a report is known, which avoids dereferencing null.
        if(report != null)
        {
            isTrashLearned();
        }
    }

    @Override
    public String getAppName()
    {
        return getActivity().getString(R.string.main_menu_debts);
    }

    @Override
    public int getPosition()
    {
        // Returns the string resource id itself, the same one that getAppName resolves.
        return R.string.main_menu_debts;
    }
}
