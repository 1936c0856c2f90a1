/*
 * Posts four purchases of two goods items over three months, then opens the purchases report for
 * April and May, grouped by month. It checks the goods-by-month table, the line chart with one
 * series per goods item and the total line. It then narrows the filter to one goods item and long
 * taps a cell and a name to reach the purchase list and the goods editor.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.goods.GoodsEditFragment;
import com.beldetec.money.purchase.PurchaseListFragment;
import com.beldetec.money.report.purchase.PurchaseFilterDialog;
import com.github.mikephil.charting.charts.LineChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchases report: what each goods item cost per period. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReportTest {

    @Test
    public void goodsSpendingPerMonthWithDrillDowns() {
        MainActivity a = startThroughWizard();
        purchase(a, "Cash", day(2025, 4, 2), "Milk", "2", "1.5", "Bread", "1", "2");
        purchase(a, "Cash", day(2025, 4, 20), "Milk", "1", "1.6");
        purchase(a, "Cash", day(2025, 5, 3), "Bread", "3", "2");
        purchase(a, "Cash", day(2025, 6, 3), "Bread", "1", "9");

        TestHost.openDrawerItem(a, 4000000);
        View filter = openFilter(a, PurchaseFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 5, 31));
        choose(filter.findViewById(R.id.periodicity), "M");
        pressOk(a, PurchaseFilterDialog.class);
        assertEquals(Arrays.asList("Apr|May|Total"), tableRows(a, R.id.table_header));
        assertEquals(Arrays.asList("Bread", "Milk", "Total"), tableRows(a, R.id.fixed_column));
        // Each cell is quantity times price. Bread is 1 × 2 = 2 in April and 3 × 2 = 6 in May;
        // Milk is 2 × 1.5 + 1 × 1.6 = 4.60 in April and has nothing in May, so that cell stays
        // empty. The June purchase falls after the to date.
        assertEquals(Arrays.asList("2.00|6.00|8.00", "4.60||4.60", "6.60|6.00|12.60"), tableRows(a, R.id.table_data));
        // Chart x values are period indexes, 0 for April and 1 for May, and a month without
        // purchases is plotted as 0.
        assertEquals(Arrays.asList("Bread: 0.0=2.0 1.0=6.0", "Milk: 0.0=4.6 1.0=0.0"), chart(chartOf(a, LineChart.class)));
        assertEquals("Total 12.60 USD", ((TextView) page(a).getView().findViewById(R.id.total)).getText().toString());

        filter = openFilter(a, PurchaseFilterDialog.class);
        pick(a, filter.findViewById(R.id.goods), "Milk");
        pressOk(a, PurchaseFilterDialog.class);
        assertEquals(Arrays.asList("Milk", "Total"), tableRows(a, R.id.fixed_column));
        assertEquals(Arrays.asList("Milk: 0.0=4.6 1.0=0.0"), chart(chartOf(a, LineChart.class)));

        // a long tap on Milk's April cell lists the purchases of Milk in April; on the name, the goods
        ViewGroup milkRow = (ViewGroup) ((ViewGroup) page(a).getView().findViewById(R.id.table_data)).getChildAt(0);
        // Child 0 of Milk's data row is its April cell, because the name sits in the separate
        // fixed column.
        milkRow.getChildAt(0).performLongClick();
        TestHost.idle();
        assertEquals(PurchaseListFragment.class, page(a).getClass());
        assertEquals("Milk", page(a).getArguments().getString("B17"));
        a.onBackPressed();
        TestHost.idle();
        findText(page(a).getView(), "Milk").performLongClick();
        TestHost.idle();
        assertEquals(GoodsEditFragment.class, page(a).getClass());
    }
}
