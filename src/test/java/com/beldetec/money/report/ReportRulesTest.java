/*
 * Checks three rules the report sums rest on. First, where a document placed exactly on a day
 * boundary falls in balances and debts. Second, how amounts in another currency convert into the
 * base currency in flows, balances and debts. Third, how the dynamics report groups dates into
 * weeks, under either week start, and into quarters. Documents are posted through the dashboard
 * forms, and each report is reached from the drawer and set through its filter dialog.
 */
package com.beldetec.money.report;

import static com.beldetec.money.report.ReportTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.h.report.moneyflow.MoneyFlowFilterDialog;
import com.beldetec.money.moneybalance.MoneyBalanceFilterDialog;
import com.beldetec.money.report.debts.DebtsBalanceFilterDialog;
import com.beldetec.money.report.dynamics.MoneyDynamicsFilterDialog;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the report sums rest on: period bounds and conversion into the base currency. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    /**
     * One hour in milliseconds. Because day() returns noon, adding or subtracting 12 hours reaches
     * a day's bounds.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void aDocumentAtTheFirstInstantOfAMonthCountsInThatMonthsBalances() {
        MainActivity a = startThroughWizard();
        // Noon plus 12 hours less 1 ms is the last instant of 31 March; noon less 12 hours, on the
        // next lines, is the first instant of 1 April.
        money(a, "B", "5", "Cash", "USD", "Food", day(2025, 3, 31) + 12 * HOUR - 1);
        money(a, "B", "10", "Cash", "USD", "Food", day(2025, 4, 1) - 12 * HOUR);
        deal(a, "G", "20", "Cash", "USD", "Bob", day(2025, 4, 1) - 12 * HOUR);

        TestHost.openDrawerItem(a, 1000000);
        View filter = openFilter(a, MoneyBalanceFilterDialog.class);
        date(filter.findViewById(R.id.date), day(2025, 3, 31) + 12 * HOUR - 1);
        pressOk(a, MoneyBalanceFilterDialog.class);
        // On 31 March only the 5 counts, in the account row and the total. By 30 April the 10
        // expense and the 20 of the debt document have also left Cash: −5 − 10 − 20 = −35.
        assertEquals(Arrays.asList("-5.00", "-5.00"), tableRows(a, R.id.table_data));
        filter = openFilter(a, MoneyBalanceFilterDialog.class);
        date(filter.findViewById(R.id.date), day(2025, 4, 30));
        pressOk(a, MoneyBalanceFilterDialog.class);
        assertEquals(Arrays.asList("-35.00", "-35.00"), tableRows(a, R.id.table_data));

        TestHost.openDrawerItem(a, 5000000);
        filter = openFilter(a, DebtsBalanceFilterDialog.class);
        date(filter.findViewById(R.id.date), day(2025, 4, 30));
        pressOk(a, DebtsBalanceFilterDialog.class);
        assertEquals(Arrays.asList("Party|USD", "Bob|-20.00"), tableRows(a, R.id.table_data));
    }

    @Test
    public void otherCurrenciesAreCountedAtTheirRateInTheBaseCurrency() {
        MainActivity a = startThroughWizard();
        money(a, "B", "100", "Cash", "USD", "Food", day(2025, 4, 2));
        money(a, "B", "30", "Card", "EUR", "Food", day(2025, 4, 3));
        // The EUR rate starts an hour after the 30 EUR document, so that document keeps rate 1,
        // while the 10 on the 4th uses 1.10.
        rate(a, "EUR", day(2025, 4, 3) + HOUR, "1.10");
        money(a, "B", "10", "Card", "EUR", "Food", day(2025, 4, 4));
        deal(a, "H", "100", "Card", "EUR", "Ann", day(2025, 4, 5));

        // flows: each amount at the rate of its document's date (EUR 30 before the rate: 1)
        TestHost.openDrawerItem(a, 2000000);
        View filter = openFilter(a, MoneyFlowFilterDialog.class);
        date(filter.findViewById(R.id.from_date), day(2025, 4, 1));
        date(filter.findViewById(R.id.to_date), day(2025, 4, 30));
        pressOk(a, MoneyFlowFilterDialog.class);
        // 100 + 30 × 1 + 10 × 1.10 = 141.
        assertEquals("Total 141.00 USD", totalText(a));
        // one currency chosen: its own amounts
        filter = openFilter(a, MoneyFlowFilterDialog.class);
        pick(a, filter.findViewById(R.id.currency), "EUR");
        pressOk(a, MoneyFlowFilterDialog.class);
        assertEquals("Total 40.00 EUR", totalText(a));

        // balances and debts: at the rate of the report's date
        TestHost.openDrawerItem(a, 1000000);
        // Card holds −30 − 10 + 100 = 60 and Cash −100, each in its own currency column. The
        // base-currency total converts them as 60 × 1.10 − 100 = −34.
        assertEquals(Arrays.asList("60.00|", "|-100.00", "60.00|-100.00"), tableRows(a, R.id.table_data));
        assertEquals("Total -34.00 USD", totalText(a));
        TestHost.openDrawerItem(a, 5000000);
        assertEquals(Arrays.asList("Party|EUR", "Ann|100.00"), tableRows(a, R.id.table_data));
        // Ann's 100 EUR converts to 100 × 1.10 = 110.
        assertEquals("Total 110.00 USD", totalText(a));
    }

    @Test
    public void periodsGroupByTheWeekStartOfTheSettingsAndByQuarter() {
        MainActivity a = startThroughWizard();
        money(a, "B", "10", "Cash", "USD", "Food", day(2025, 4, 6));
        money(a, "B", "20", "Cash", "USD", "Food", day(2025, 4, 7));
        money(a, "B", "40", "Cash", "USD", "Food", day(2025, 5, 20));
        money(a, "B", "80", "Cash", "USD", "Food", day(2025, 7, 2));

        // weeks start on Sunday (the default): Sunday the 6th and Monday the 7th share a week
        showDynamics(a, day(2025, 4, 6), day(2025, 4, 12), "W");
        assertEquals(Arrays.asList("Total|06/04"), tableRows(a, R.id.table_header));
        // The first data row starts with its total, 10 + 20 = 30, then has one cell per period.
        assertEquals("30.00|30.00", tableRows(a, R.id.table_data).get(0));
        // weeks start on Monday (settings): the Sunday falls in the week before
        com.beldetec.money.BaseActivity.getDefaultPrefs().edit().putBoolean("S15", true).commit();
        showDynamics(a, day(2025, 4, 6), day(2025, 4, 12), "W");
        assertEquals(Arrays.asList("Total|31/03|07/04"), tableRows(a, R.id.table_header));
        assertEquals("30.00|10.00|20.00", tableRows(a, R.id.table_data).get(0));

        showDynamics(a, day(2025, 4, 1), day(2025, 9, 30), "Q");
        // Quarters: April to June holds 10 + 20 + 40 = 70 and July to September 80, for a total of
        // 150.
        assertEquals("150.00|70.00|80.00", tableRows(a, R.id.table_data).get(0));
    }

    /**
     * Shows the money dynamics report for the given range and periodicity with type B, and prints
     * its header and data rows to standard output.
     */
    private static void showDynamics(MainActivity a, long from, long to, String periodicity) {
        // Item 1 is opened first, so every call reaches the report page coming from another page.
        TestHost.openDrawerItem(a, 1);
        TestHost.openDrawerItem(a, 3000000);
        View filter = openFilter(a, MoneyDynamicsFilterDialog.class);
        date(filter.findViewById(R.id.from_date), from);
        date(filter.findViewById(R.id.to_date), to);
        choose(filter.findViewById(R.id.periodicity), periodicity);
        choose(filter.findViewById(R.id.type), "B");
        pressOk(a, MoneyDynamicsFilterDialog.class);
        System.out.println(tableRows(a, R.id.table_header) + " " + tableRows(a, R.id.table_data));
    }

    private static String totalText(MainActivity a) {
        // Trimmed so that padding around the total's text does not affect the comparison.
        return ((TextView) page(a).getView().findViewById(R.id.total)).getText().toString().trim();
    }
}
