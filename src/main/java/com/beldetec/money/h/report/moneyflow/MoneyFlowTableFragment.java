/*
 * A page of the money flow report that inflates the table layout and hands its root view to the
 * owning MoneyFlowFragment through setPageView with true. It does this when the page is selected
 * and again on each resume once a report is known.
 */
package com.beldetec.money.h.report.moneyflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

/**
 * Fragment for Money Flow Table
 */
public class MoneyFlowTableFragment extends SelectableFragment {
    private MoneyFlowFragment report;

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_money_flow);
    }

    @Override
    public void onFragmentSelected(ActivityHost host) {
        report = (MoneyFlowFragment) host;
        isTrashLearned();
    }

    public void setReport(MoneyFlowFragment report) {
        this.report = report;
    }

    private void isTrashLearned() {
        report.setPageView(true, getView());
    }

    public void onMenuVisible(boolean visible) {

    }

    @Override
    public int getPosition() {
        return R.string.main_menu_money_flow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_flow_table, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // report stays null until onFragmentSelected or setReport runs, so without this check the
        // first resume would throw before the page is bound.
        if (report != null) {
            isTrashLearned();
        }
    }
}
