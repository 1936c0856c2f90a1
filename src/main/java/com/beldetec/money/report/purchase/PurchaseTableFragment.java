/*
 * One page of the purchase report: it inflates the table layout and, once it has a report, passes
 * its own view to the report's setPanelView with true. The report comes from setReport or from the
 * host given to onFragmentSelected, and that host must be a PurchaseReportFragment or the cast
 * throws.
 */
package com.beldetec.money.report.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class PurchaseTableFragment extends SelectableFragment {

    private PurchaseReportFragment report;

    private void isTrashLearned() {
        report.setPanelView(true, getView());
    }

    public void setReport(final PurchaseReportFragment report) {
        this.report = report;
    }

    @Override
    public void onFragmentSelected(ActivityHost host) {
        report = ((PurchaseReportFragment) host);
        isTrashLearned();
    }

    public void onDataVisibilityChanged(boolean granted) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_purchases_table, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until setReport or onFragmentSelected has supplied a report, resuming skips the panel
        // update, because isTrashLearned dereferences the report.
        if (report != null) {
            isTrashLearned();
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.main_menu_purchase_report);
    }

    @Override
    public int getPosition() {
        return R.string.main_menu_purchase_report;
    }

}
