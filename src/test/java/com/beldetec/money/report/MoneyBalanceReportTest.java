/*
 * Enters three money documents and assigns the Card account to the party Bank A through its edit
 * form. It then checks the money balance report with no filter, grouped by B with EUR, and grouped
 * by A as of March 31.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.moneybalance.MoneyBalanceFilterDialog;
import com.github.mikephil.charting.charts.BarChart;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The money balance report, from the drawer, on documents typed into the forms. */
@RunWith(RobolectricTestRunner.class)
public class MoneyBalanceReportTest {

    @Test
    public void balancesPerAccountAndCurrencyFollowTheFilter() {
        MainActivity a = startApp();
        money(a, "B", "100", "Cash", "USD", "Food", day(2025, 3, 10));
        money(a, "A", "250", "Cash", "USD", "Salary", day(2025, 4, 5));
        money(a, "B", "30", "Card", "EUR", "Food", day(2025, 4, 6));
        // Drawer item 1004's row menu edits Card; the party is picked and saved so that grouping
        // by B below has Bank A to show.
        rowMenu(a, 1004, R.id.popup_edit, "Card");
        pick(a, page(a).getView().findViewById(R.id.party), "Bank A");
        a.findViewById(R.id.save).performClick();
        TestHost.idle();

        TestHost.openDrawerItem(a, 1000000);
        assertEquals(Arrays.asList("EUR|USD"), tableRows(a, R.id.table_header));
        assertEquals(Arrays.asList("Card", "Cash", "Total"), tableRows(a, R.id.fixed_column));
        // Cash holds 250 - 100 = 150 in USD and Card -30 in EUR; the Total row keeps each currency
        // in its own column.
        assertEquals(Arrays.asList("-30.00|", "|150.00", "-30.00|150.00"), tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList("Card: 0.0=-30.0", "Cash: 1.0=150.0"), chart(chartOf(a, BarChart.class)));

        View filter = openFilter(a, MoneyBalanceFilterDialog.class);
        choose(filter.findViewById(R.id.group_by), "B");
        pick(a, filter.findViewById(R.id.currency), "EUR");
        pressOk(a, MoneyBalanceFilterDialog.class);
        // Grouping by B with EUR lists Card under Bank A, and the group, Card and the total are
        // all -30.
        assertEquals(Arrays.asList("Bank A", "- Card", "Total"), tableRows(a, R.id.fixed_column));
        assertEquals(Arrays.asList("-30.00", "-30.00", "-30.00"), tableRows(a, R.id.table_data));

        filter = openFilter(a, MoneyBalanceFilterDialog.class);
        choose(filter.findViewById(R.id.group_by), "A");
        ((com.beldetec.money.widget.SelectBox) filter.findViewById(R.id.currency)).performLongClick();
        // As of March 31 only the expense of 100 from March 10 comes earlier, so Cash stands at
        // -100 and Card, whose only entry is on April 6, is left out.
        date(filter.findViewById(R.id.date), day(2025, 3, 31));
        pressOk(a, MoneyBalanceFilterDialog.class);
        assertEquals(Arrays.asList("Cash", "Total"), tableRows(a, R.id.fixed_column));
        assertEquals(Arrays.asList("-100.00", "-100.00"), tableRows(a, R.id.table_data));
        assertEquals(Arrays.asList("Cash: 0.0=-100.0"), chart(chartOf(a, BarChart.class)));
    }
}
