/*
 * Records four debt deals for two parties, then opens the debts dynamics report for April to May
 * 2025 by month. It checks the table, the line chart and the total, then the journal that a cell
 * opens.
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
import com.beldetec.money.debtsdynamics.DebtsDynamicsFilterDialog;
import com.beldetec.money.journal.list.JournalListFragment;
import com.github.mikephil.charting.charts.LineChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debts dynamics report: each party's debt from the initial balance through the periods. */
@RunWith(RobolectricTestRunner.class)
public class DebtsDynamicsReportTest {

    @Test
    public void partyDebtPerPeriodFromInitialToFinal() {
        MainActivity a = startApp();
        deal(a, "G", "10", "Cash", "USD", "Bob", day(2025, 3, 20));
        deal(a, "G", "40", "Cash", "USD", "Bob", day(2025, 4, 2));
        deal(a, "H", "100", "Cash", "USD", "Ann", day(2025, 4, 3));
        deal(a, "J", "15", "Cash", "USD", "Bob", day(2025, 5, 10));

        TestHost.openDrawerItem(a, 6000000);
        View filter = openFilter(a, DebtsDynamicsFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 5, 31));
        choose(filter.findViewById(R.id.periodicity), "M");
        pressOk(a, DebtsDynamicsFilterDialog.class);
        // Bob's 10 of March 20 falls before the period and opens as Initial -10; the later columns
        // are each month's movement, and Final sums the row: -10 - 40 + 15 = -35.
        assertEquals(Arrays.asList("Initial|Apr|May|Final"), tableRows(a, R.id.table_header));
        assertEquals(Arrays.asList("Ann", "Bob", "Total"), tableRows(a, R.id.fixed_column));
        // The Total row adds the parties per column: April is 100 - 40 = 60 and Final is 100 - 35
        // = 65.
        assertEquals(Arrays.asList("|100.00||100.00", "-10.00|-40.00|15.00|-35.00", "-10.00|60.00|15.00|65.00"),
                tableRows(a, R.id.table_data));
        // The chart is cumulative: Bob goes -10, -50, -35 and stays at -35; Ann goes 0, 100 and
        // stays at 100.
        assertEquals(Arrays.asList("Bob: 0.0=-10.0 1.0=-50.0 2.0=-35.0 3.0=-35.0", "Ann: 0.0=0.0 1.0=100.0 2.0=100.0 3.0=100.0"),
                chart(chartOf(a, LineChart.class)));
        // the total is the movement within the period: -40 + 100 + 15
        assertEquals("Total 75.00", ((TextView) page(a).getView().findViewById(R.id.total)).getText().toString().trim());

        // a long tap on Bob's April cell opens the journal of Bob in April
        ViewGroup bobRow = (ViewGroup) ((ViewGroup) page(a).getView().findViewById(R.id.table_data)).getChildAt(2);
        // This child is Bob's April cell, checked by its -40.00 before the long click.
        assertEquals("-40.00", ((TextView) bobRow.getChildAt(1)).getText().toString().trim());
        bobRow.getChildAt(1).performLongClick();
        TestHost.idle();
        assertEquals(JournalListFragment.class, page(a).getClass());
        assertEquals("Bob", page(a).getArguments().getString("B32"));
        // 12 * 3600000L is 12 hours in milliseconds, so B6 is 12 hours after day(2025, 4, 30),
        // less 1 ms.
        assertEquals(day(2025, 4, 30) + 12 * 3600000L - 1, page(a).getArguments().getLong("B6"));
    }
}
