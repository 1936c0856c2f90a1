/*
 * Records three debt deals in two currencies, opens the debts report and checks its table, bar
 * chart and total. It then narrows the report by date and currency, and opens a party from a long
 * press.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.report.debts.DebtsBalanceFilterDialog;
import com.github.mikephil.charting.charts.BarChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debts report: each party's balance per currency. */
@RunWith(RobolectricTestRunner.class)
public class DebtsReportTest {

    @Test
    public void partyBalancesPerCurrencyAsOfTheFilterDate() {
        MainActivity a = startApp();
        deal(a, "G", "40", "Cash", "USD", "Bob", day(2025, 4, 2));
        deal(a, "H", "100", "Card", "EUR", "Ann", day(2025, 4, 3));
        deal(a, "J", "15", "Cash", "USD", "Bob", day(2025, 4, 10));

        TestHost.openDrawerItem(a, 5000000);
        // Bob's USD deals net to -40 + 15 = -25, and Ann's 100 is in EUR, so each party's amount
        // sits in its own currency column.
        assertEquals(Arrays.asList("Party|EUR|USD", "Ann|100.00|", "Bob||-25.00"), tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList("Other: 0.0=100.0", "Other: 1.0=-25.0"), chart(chartOf(a, BarChart.class)));
        // 75.00 is 100 - 25, summed over both parties.
        assertEquals("Total 75.00", ((TextView) page(a).getView().findViewById(R.id.total)).getText().toString().trim());

        View filter = openFilter(a, DebtsBalanceFilterDialog.class);
        date(filter.findViewById(R.id.date), day(2025, 4, 5));
        pick(a, filter.findViewById(R.id.currency), "USD");
        pressOk(a, DebtsBalanceFilterDialog.class);
        // As of April 5 only Bob's deal of April 2 counts, and the USD filter drops Ann, which
        // leaves -40.
        assertEquals(Arrays.asList("Party|USD", "Bob|-40.00"), tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList("Other: 0.0=-40.0"), chart(chartOf(a, BarChart.class)));

        findText(page(a).getView(), "Bob").performLongClick();
        TestHost.idle();
        assertEquals(PartyFragment.class, page(a).getClass());
    }
}
