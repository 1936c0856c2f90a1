/*
 * Enters money documents, opens the money dynamics report for April to June 2025 by month and
 * checks its table, line chart and total. The first test then filters to type B and follows a cell
 * into the journal. The second adds monthly planned expenses and checks how they fill the coming
 * months and lower the balance.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.report.dynamics.MoneyDynamicsFilterDialog;
import com.github.mikephil.charting.charts.LineChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The money dynamics report: income, expense and balance per period. */
@RunWith(RobolectricTestRunner.class)
public class MoneyDynamicsReportTest {

    @Test
    public void incomeExpenseAndBalancePerMonthThenExpenseByCategory() {
        MainActivity a = startApp();
        money(a, "A", "250", "Cash", "USD", "Salary", day(2025, 4, 5));
        money(a, "B", "100", "Cash", "USD", "Food", day(2025, 4, 2));
        money(a, "B", "30", "Cash", "USD", "Food", day(2025, 5, 10));
        money(a, "B", "20", "Cash", "USD", "Transport", day(2025, 6, 1));

        TestHost.openDrawerItem(a, 3000000);
        View filter = openFilter(a, MoneyDynamicsFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 6, 30));
        choose(filter.findViewById(R.id.periodicity), "M");
        pressOk(a, MoneyDynamicsFilterDialog.class);
        assertEquals(Arrays.asList("Total|Apr|May|Jun"), tableRows(a, R.id.table_header));
        assertEquals(Arrays.asList("Food", "Salary", "Transport", "Total"), tableRows(a, R.id.fixed_column));
        // The first column sums the three months, so Food is 100 + 30 = 130. The Total row holds
        // income, expense and balance per column with zero lines left out, so May shows only the
        // expense 30 and the balance 120.
        assertEquals(Arrays.asList("130.00|100.00|30.00|", "250.00|250.00||", "20.00|||20.00",
                "250.00\n150.00\n100.00|250.00\n100.00\n150.00|30.00\n120.00|20.00\n100.00"), tableRows(a, R.id.table_data));
        // The balance carries from month to month: 250 - 100 = 150, 150 - 30 = 120, 120 - 20 =
        // 100.
        assertEquals(Arrays.asList("Income: 0.0=250.0 1.0=0.0 2.0=0.0", "Expense: 0.0=100.0 1.0=30.0 2.0=20.0",
                "Balance: 0.0=150.0 1.0=120.0 2.0=100.0"), chart(chartOf(a, LineChart.class)));
        // 100.00 is 250 of income less 150 of expense over the period.
        assertEquals("Total 100.00", ((TextView) page(a).getView().findViewById(R.id.total)).getText().toString().trim());

        filter = openFilter(a, MoneyDynamicsFilterDialog.class);
        choose(filter.findViewById(R.id.type), "B");
        pressOk(a, MoneyDynamicsFilterDialog.class);
        // Type B leaves only Food and Transport, so Salary drops out and the Total row is their
        // sum, 130 + 20 = 150.
        assertEquals(Arrays.asList("Food", "Transport", "Total"), tableRows(a, R.id.fixed_column));
        assertEquals(Arrays.asList("130.00|100.00|30.00|", "20.00|||20.00", "150.00|100.00|30.00|20.00"),
                tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList("Food: 0.0=100.0 1.0=30.0 2.0=0.0", "Transport: 0.0=0.0 1.0=0.0 2.0=20.0"),
                chart(chartOf(a, LineChart.class)));

        // a long tap on Food's May cell opens the journal of Food in May
        ViewGroup foodRow = (ViewGroup) ((ViewGroup) page(a).getView().findViewById(R.id.table_data)).getChildAt(0);
        // Child 0 holds the Total column, so child 2 is May.
        foodRow.getChildAt(2).performLongClick();
        TestHost.idle();
        assertEquals(JournalListFragment.class, page(a).getClass());
        Bundle args = page(a).getArguments();
        assertEquals("Food", args.getString("B13"));
        // B5 is 12 hours, 12 * 3600000 ms, before day(2025, 5, 1).
        assertEquals(day(2025, 5, 1) - 12 * 3600000L, args.getLong("B5"));
    }

    @Test
    public void plannedOperationsFillTheComingPeriodsAndCarryIntoTheBalance() {
        MainActivity a = startThroughWizard();
        money(a, "A", "250", "Cash", "USD", "Salary", day(2025, 4, 5));
        money(a, "B", "100", "Cash", "USD", "Food", day(2025, 4, 2));
        monthlyExpense(a, "Rent", "50", "Cash", "Rent", day(2025, 3, 15));
        monthlyExpense(a, "Gym", "20", "Cash", "Sport", day(2025, 4, 10));

        TestHost.openDrawerItem(a, 3000000);
        View filter = openFilter(a, MoneyDynamicsFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 6, 30));
        choose(filter.findViewById(R.id.periodicity), "M");
        pressOk(a, MoneyDynamicsFilterDialog.class);
        // Rent and Sport come only from the planned operations, Rent from March 15 and Gym, under
        // Sport, from April 10.
        assertEquals(Arrays.asList("Food", "Rent", "Salary", "Sport", "Total"), tableRows(a, R.id.fixed_column));
        // Rent's 50 is counted in each of April, May and June, which makes 150 in the first
        // column.
        assertEquals("150.00|50.00|50.00|50.00", tableRows(a, R.id.table_data).get(1));
        // Sport has no April amount and 20 in each of May and June, which makes 40 in the first
        // column.
        assertEquals("40.00||20.00|20.00", tableRows(a, R.id.table_data).get(3));
        // balance: 150 real, less each month's planned 50 and, from May, 20
        assertEquals(Arrays.asList("Income: 0.0=250.0 1.0=0.0 2.0=0.0", "Expense: 0.0=150.0 1.0=70.0 2.0=70.0",
                "Balance: 0.0=100.0 1.0=30.0 2.0=-40.0"), chart(chartOf(a, LineChart.class)));
    }
}
