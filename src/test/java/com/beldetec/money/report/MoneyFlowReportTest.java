/*
 * Builds a four-level expense category tree through the category list, posts documents at several
 * of its levels and in a second month, then opens the money flow report for April through its
 * filter dialog. It checks the table's indented rows and percentages and the pie's top-level
 * slices. It then taps a slice and drills down, and uses long taps to open the category editor and
 * the journal. Last, it changes the filter to another document type.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.category.CategoryEditor;
import com.beldetec.money.h.report.moneyflow.MoneyFlowFilterDialog;
import com.beldetec.money.journal.list.JournalListFragment;
import com.github.mikephil.charting.charts.PieChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The money flow report, a category tree four levels deep, its pie and drill-downs. */
@RunWith(RobolectricTestRunner.class)
public class MoneyFlowReportTest {

    @Test
    public void expenseTreeOfFourLevelsWithPieAndTableDrillDowns() {
        MainActivity a = startApp();
        money(a, "B", "5", "Cash", "USD", "Food", day(2025, 4, 2));
        subCategory(a, "Meat", "Food");
        subCategory(a, "Beef", "Food", "Meat");
        subCategory(a, "Steak", "Food", "Meat", "Beef");
        money(a, "B", "40", "Cash", "USD", "Steak", day(2025, 4, 3));
        money(a, "B", "10", "Cash", "USD", "Meat", day(2025, 4, 4));
        money(a, "B", "15", "Cash", "USD", "Transport", day(2025, 4, 5));
        money(a, "A", "300", "Cash", "USD", "Salary", day(2025, 4, 6));
        money(a, "B", "7", "Cash", "USD", "Transport", day(2025, 5, 2));

        TestHost.openDrawerItem(a, 2000000);
        View filter = openFilter(a, MoneyFlowFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 4, 30));
        pressOk(a, MoneyFlowFilterDialog.class);
        // April sums roll up the tree: Steak's 40 also counts in Beef and Meat, Meat gets 10 + 40
        // = 50 and Food 5 + 50 = 55. Transport's May 7 and the Salary document stay out, so the
        // total is 55 + 15 = 70 and Food's share is 55 / 70 = 78.57 %.
        assertEquals(Arrays.asList("Category ↓|Amount|%", "Food|55.00|78.57 %", "- Meat|50.00|71.43 %",
                "-- Beef|40.00|57.14 %", "--- Steak|40.00|57.14 %", "Transport|15.00|21.43 %", "Total|70.00|100 %"),
                tableRows(a, R.id.table_data));
        PieChart pie = chartOf(a, PieChart.class);
        // The pie holds only the top-level categories, in one data set with an empty label.
        assertEquals(Arrays.asList(": Transport=15.0 Food=55.0"), chart(pie));

        // a tap on the Food slice, then the drill-down button: the pie shows Food's children
        TextView details = page(a).getView().findViewById(R.id.details);
        tapChart(pie, details, "Food");
        page(a).getView().findViewById(R.id.drill_down).performClick();
        TestHost.idle();
        assertEquals(Arrays.asList(": Meat=50.0"), chart(pie));
        // After the drill-down the sixth table row is the total, now Food's 55 alone.
        assertEquals("Total|55.00|100 %", tableRows(a, R.id.table_data).get(5));

        // long taps in the table: the name opens the category, the amount its documents
        findText(page(a).getView(), "- Meat").performLongClick();
        TestHost.idle();
        assertEquals(CategoryEditor.class, page(a).getClass());
        a.onBackPressed();
        TestHost.idle();
        findText(page(a).getView(), "50.00").performLongClick();
        TestHost.idle();
        assertEquals(JournalListFragment.class, page(a).getClass());
        // The journal opens narrowed to Meat, passed under the argument key B13.
        assertEquals("Meat", page(a).getArguments().getString("B13"));
        a.onBackPressed();
        TestHost.idle();

        filter = openFilter(a, MoneyFlowFilterDialog.class);
        // The drill-down shows up in the filter as a one-category selection. Since Salary sits
        // outside Food and still appears below, the long tap on that field must clear the
        // selection before the type changes.
        assertEquals("(1) Food", ((TextView) filter.findViewById(R.id.category)).getText().toString());
        filter.findViewById(R.id.category).performLongClick();
        choose(filter.findViewById(R.id.type), "C");
        pressOk(a, MoneyFlowFilterDialog.class);
        // With type C only April's 300 Salary document counts, so it is 100 % of the total.
        assertEquals(Arrays.asList("Category ↓|Amount|%", "Salary|300.00|100.00 %", "Total|300.00|100 %"),
                tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList(": Salary=300.0"), chart(pie));
    }
}
