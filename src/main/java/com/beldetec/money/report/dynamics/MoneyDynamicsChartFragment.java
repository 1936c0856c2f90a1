/*
 * A pane fragment that shows the money-dynamics chart layout and hands its root view to the owning
 * report through setPaneView(false, view). The report is set either by setReport or by
 * onFragmentSelected, which casts the ActivityHost it receives to MoneyDynamicsFragment. onResume
 * registers the view again only once a report is known. The title and position both come from the
 * same menu string resource.
 */
package com.beldetec.money.report.dynamics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class MoneyDynamicsChartFragment extends SelectableFragment {

    private MoneyDynamicsFragment report;

    private void isTrashLearned() {
        // The flag is false here, while the table pane passes true for the same call.
        report.setPaneView(false, getView());
    }

    public void setReport(MoneyDynamicsFragment report) {
        this.report = report;
    }

    @Override
    public void onFragmentSelected(ActivityHost activity) {
        // This throws ClassCastException if the selecting host is not a MoneyDynamicsFragment.
        this.report = (MoneyDynamicsFragment) activity;
        isTrashLearned();
    }

    public void setUserVisible(boolean isVisible) {
        //nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_money_dynamics_chart, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this check, a resume before selection or setReport would throw
        // NullPointerException inside isTrashLearned.
        if (report != null) {
            isTrashLearned();
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_money_dynamics);
    }

    @Override
    public int getPosition() {
        // A string resource id serves as the position, so the table pane returns the same value.
        return R.string.main_menu_money_dynamics;
    }
}
