/*
 * Robolectric tests that enter accounts and documents through AppInput and check the text each
 * dashboard card renders, with every expected string traceable to the amounts entered. enterData
 * builds a shared start. The first test adds a deal, tasks, a quote, a budget and a goal, applies
 * card filters and checks that card order and removal survive a reload. The second corrects the
 * Wallet balance through the balance card's dialog and reads the written row back from the
 * database. The third places expenses at period boundaries and lets assertExpenses work out which
 * of them each period card must sum.
 */
package com.beldetec.money.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.cards.ActiveTasksCard;
import com.beldetec.money.dashboard.cards.BalanceCard;
import com.beldetec.money.dashboard.cards.BudgetCard;
import com.beldetec.money.dashboard.cards.CurrencyRatesCard;
import com.beldetec.money.dashboard.cards.CurrentMonthFinancesCard;
import com.beldetec.money.dashboard.cards.CurrentWeekFinancesCard;
import com.beldetec.money.dashboard.cards.DashboardCard;
import com.beldetec.money.dashboard.cards.DashboardPieCard;
import com.beldetec.money.dashboard.cards.DebtsCard;
import com.beldetec.money.dashboard.cards.FilterDialog;
import com.beldetec.money.dashboard.cards.FinanceTrendCard;
import com.beldetec.money.dashboard.cards.GoalCard;
import com.beldetec.money.dashboard.cards.LastOperationsCard;
import com.beldetec.money.dashboard.cards.LastOperationsFilterDialog;
import com.beldetec.money.dashboard.cards.MoneyFlowFilterDialog;
import com.beldetec.money.dashboard.cards.PlannedTasksCard;
import com.beldetec.money.dashboard.cards.PrevMonthFinancesCard;
import com.beldetec.money.dashboard.cards.PrevWeekFinancesCard;
import com.beldetec.money.dashboard.cards.QuoteCard;
import com.beldetec.money.dashboard.cards.TodayFinancesCard;
import com.beldetec.money.dashboard.cards.YesterdayFinancesCard;
import com.beldetec.money.widget.CalculatorBox;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dashboard cards and the balance adjustment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DashboardTest {

    /** USD from the wizard, a Euro account beside a USD one, and documents of today. */
    private static AppInput enterData(boolean expert) {
        // Direction 0 is an expense and 1 an income: Wallet ends at 100 - 12.50 = 87.50 USD and
        // Card at 40 Euro, all dated now.
        AppInput in = new AppInput(AppInput.startWithWizard(expert));
        in.currency("Euro", "EUR");
        in.account("Wallet", "USD");
        in.account("Card", "Euro");
        in.transaction(0, "Wallet", "Others", "12.50", "USD");
        in.transaction(1, "Wallet", "Others", "100", "USD");
        in.transaction(1, "Card", "Others", "40", "Euro");
        return in;
    }

    @Test
    public void cardsShowWhatWasEnteredAndFollowTheirMenus() {
        // Expert mode is needed so that every card checked below is on the dashboard.
        AppInput in = enterData(true);
        in.party("Bob");
        in.deal("Wallet", "Bob", "30");
        in.task("Call the bank", null);
        in.quote("Money", "Time is money", "Franklin");
        in.budget("500");
        DashboardFragment dashboard = in.dashboard();
        // Wallet 87.50 less the 30 deal to Bob gives 57.50 USD; Card keeps 40 Euro.
        assertEquals("Total: 57.50 USD, 40.00 Euro", in.cardText(BalanceCard.class));
        // The expense line counts the 30 deal with the 12.50 expense: 12.50 + 30 = 42.50 USD.
        assertEquals("Total income: 100.00 USD, 40.00 Euro; Total expense: 42.50 USD",
                in.cardText(TodayFinancesCard.class));
        assertEquals("Total income: 100.00 USD, 40.00 Euro; Total expense: 42.50 USD;"
                + " Total balance: 57.50 USD, 40.00 Euro", in.cardText(CurrentWeekFinancesCard.class));
        assertEquals(in.cardText(CurrentWeekFinancesCard.class), in.cardText(CurrentMonthFinancesCard.class));
        assertEquals("Total debts to me: 30.00 USD", in.cardText(DebtsCard.class));
        // The task with no date takes the form's proposal of tomorrow morning, so it counts as a
        // task for tomorrow.
        assertEquals("Tomorrow tasks: 1; Normal: 1", in.cardText(PlannedTasksCard.class));
        assertEquals("Time is money; Franklin", in.cardText(QuoteCard.class));
        assertEquals("Euro - USD: 1.00000", in.cardText(CurrencyRatesCard.class));
        // The trend shows one currency: 100 USD + 40 Euro at the rate of 1.00000 gives 140 income,
        // and 140 - 42.50 = 97.50 profit.
        assertEquals("Total income: 140.00 USD; Total expense: 42.50 USD; Total profit: 97.50 USD",
                in.cardText(FinanceTrendCard.class));
        // The pie sums only the 12.50 expense transaction, not the deal.
        assertEquals("Total: 12.50 USD", in.cardText(DashboardPieCard.class));
        assertTrue(in.card(BudgetCard.class).title.startsWith("New budget document"));
        assertEquals("The list is empty", in.cardText(ActiveTasksCard.class));
        assertEquals("The list is empty", in.cardText(GoalCard.class));
        // A minute from now falls today, which moves a task onto the active tasks card.
        in.task("Pay the rent", System.currentTimeMillis() + 60000L);
        in.goal("Car", "USD", "1000", "200");
        dashboard = in.dashboard();
        assertEquals("Today tasks: 1; Normal: 1", in.cardText(ActiveTasksCard.class));
        // 200 saved of 1000 is 20%, shown after the target with a space as thousands separator.
        assertTrue(in.cardText(GoalCard.class).endsWith("; 1 000.00: 20%"));

        // the filter dialogs of the trend, last operations and money flow cards: only the Card account
        filter(in, FinanceTrendCard.class, FilterDialog.class, "Card");
        // Card holds only the 40 Euro income, which the trend shows as 40 USD at the 1.00000 rate,
        // while the last operations card keeps the Euro.
        assertEquals("Total income: 40.00 USD", in.cardText(FinanceTrendCard.class));
        filter(in, LastOperationsCard.class, LastOperationsFilterDialog.class, "Card");
        assertEquals("Total income: 40.00 Euro", in.cardText(LastOperationsCard.class));
        filter(in, DashboardPieCard.class, MoneyFlowFilterDialog.class, "Card");
        assertEquals("The list is empty", in.cardText(DashboardPieCard.class));

        // move the balance card to the top, remove the quote card: both outlive a reload
        int from = dashboard.adapter.getItems().indexOf(in.card(BalanceCard.class));
        // Adjacent swaps carry the card up one place each, e.g. from 3: 3→2, 2→1, 1→0.
        for (int i = from; i > 0; i--) {
            dashboard.adapter.onItemMove(i, i - 1);
        }
        in.cardMenu(QuoteCard.class, R.id.dash_card_remove);
        assertEquals(null, in.card(QuoteCard.class));
        // Removal stores false under the card's code; the default of true in this lookup means a
        // card without a stored value counts as shown.
        assertFalse(BaseActivity.getDefaultPrefs().getBoolean(QuoteCard.getCardCode(), true));
        dashboard = in.dashboard();
        assertTrue(dashboard.adapter.getItems().get(0) instanceof BalanceCard);
        assertEquals(null, in.card(QuoteCard.class));
    }

    /**
     * Opens the card's filter dialog, restricts it to one account and confirms; the dialog's class
     * name is its tag.
     */
    private static void filter(AppInput in, Class<? extends DashboardCard> card, Class<?> dialog, String account) {
        in.cardMenu(card, R.id.dash_card_filter);
        in.chooseInDialog(dialog.getName(), R.id.account, account);
        in.dialogButton(dialog.getName(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void balanceAdjustmentWritesTheCorrectionAndTheCardShowsTheNewBalance() {
        // Non-expert mode: the balance card must still be there for its menu to open the
        // adjustment dialog.
        AppInput in = enterData(false);
        in.dashboard();
        in.cardMenu(BalanceCard.class, R.id.dash_card_account_balance_adjustment);
        String tag = BalanceAdjustmentDialog.class.getName();
        in.chooseInDialog(tag, R.id.account, "Wallet");
        in.chooseInDialog(tag, R.id.currency, "USD");
        in.chooseInDialog(tag, R.id.category, "Balance adjustment");
        ((CalculatorBox) in.dialogView(tag, R.id.amount)).setText("60");
        in.dialogButton(tag, DialogInterface.BUTTON_POSITIVE);

        Cursor row = HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                "SELECT C75, C46, C26, L10 FROM T14 WHERE C74 = ?", new String[] {"C"});
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals(1L, row.getLong(0));
        assertEquals(1L, row.getLong(1));
        assertEquals(1L, row.getLong(2));
        assertEquals("-27.50", row.getString(3));
        row.close();
        // Only Wallet changes, to the new 60 USD; Card keeps its 40 Euro.
        assertEquals("Total: 60.00 USD, 40.00 Euro", in.cardText(BalanceCard.class));
    }

    /**
     * Expenses of 1, 2, 4 ... 32 USD at the first minute of today, week and month and at the last
     * minute before each; an income from two months ago. Each period card sums the expenses its
     * bounds hold (week from Sunday, pref S15 unset); the balance adds the older months' snapshot
     * to this month's movements, per currency.
     */
    @Test
    public void periodCardsKeepTheirBoundsAndTheBalanceSumsPerCurrency() {
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        Calendar week = (Calendar) day.clone();
        // Steps back to the last Sunday: on a Wednesday DAY_OF_WEEK is 4, so (4 - 1 + 7) % 7 = 3
        // days; on a Sunday 0, so the week starts today.
        week.add(Calendar.DAY_OF_MONTH, -((week.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 7) % 7));
        Calendar month = (Calendar) day.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Each boundary is paired with the moment one minute before it, which belongs to the
        // previous period.
        long[] times = {today, today - 60000, week.getTimeInMillis(), week.getTimeInMillis() - 60000,
                month.getTimeInMillis(), month.getTimeInMillis() - 60000};

        AppInput in = new AppInput(AppInput.startWithWizard(true));
        in.currency("Euro", "EUR");
        in.account("Wallet", "USD");
        in.account("Card", "Euro");
        Calendar old = (Calendar) month.clone();
        old.add(Calendar.MONTH, -2);
        // Dated two months before the month start, older than every period card, so only the
        // balance sees these incomes.
        in.transaction(1, "Wallet", "Others", "1000", "USD", old.getTimeInMillis());
        in.transaction(1, "Card", "Others", "40", "Euro", old.getTimeInMillis());
        for (int i = 0; i < times.length; i++) {
            // Expense i is 1 << i: 1, 2, 4, 8, 16, 32, so every subset of times has its own sum
            // and a wrong bound shows up in the total.
            in.transaction(0, "Wallet", "Others", String.valueOf(1 << i), "USD", times[i]);
        }
        // Dated now, so it falls in today, the current week and the current month, and is the
        // "other" part of those three cards.
        in.transaction(0, "Card", "Others", "15", "Euro");
        in.dashboard();

        long dayLength = 86400000L;
        Calendar prevMonth = (Calendar) month.clone();
        prevMonth.add(Calendar.MONTH, -1);
        Calendar nextMonth = (Calendar) month.clone();
        nextMonth.add(Calendar.MONTH, 1);
        Calendar prevWeek = (Calendar) week.clone();
        prevWeek.add(Calendar.DAY_OF_MONTH, -7);
        Calendar nextWeek = (Calendar) week.clone();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        // The same boundary may count for several cards: if today is the 1st, the month start
        // equals today and 16 joins today's sum.
        assertExpenses(in, TodayFinancesCard.class, times, today, today + dayLength, "15.00 Euro");
        assertExpenses(in, YesterdayFinancesCard.class, times, today - dayLength, today, null);
        assertExpenses(in, CurrentWeekFinancesCard.class, times, week.getTimeInMillis(), nextWeek.getTimeInMillis(), "15.00 Euro");
        assertExpenses(in, PrevWeekFinancesCard.class, times, prevWeek.getTimeInMillis(), week.getTimeInMillis(), null);
        assertExpenses(in, CurrentMonthFinancesCard.class, times, month.getTimeInMillis(), nextMonth.getTimeInMillis(), "15.00 Euro");
        assertExpenses(in, PrevMonthFinancesCard.class, times, prevMonth.getTimeInMillis(), month.getTimeInMillis(), null);

        // 1000 - (1 + 2 + 4 + 8 + 16 + 32) = 937 USD, and 40 - 15 = 25 Euro.
        assertEquals("Total: 937.00 USD, 25.00 Euro", in.cardText(BalanceCard.class));
    }

    /** The card's expense line holds the USD expenses in [from, to), then the other currency's. */
    private static void assertExpenses(AppInput in, Class<? extends DashboardCard> card, long[] times,
            long from, long to, String other) {
        int sum = 0;
        for (int i = 0; i < times.length; i++) {
            // E.g. a Wednesday the 15th: today's range holds only times[0], sum 1; the current
            // week holds times[0] and times[2], sum 5.
            if (times[i] >= from && times[i] < to) sum += 1 << i;
        }
        // Sum 5 with "15.00 Euro" gives "5.00 USD, 15.00 Euro"; sum 0 gives just "15.00 Euro"; sum
        // 0 and null give an empty line.
        String line = (sum > 0 ? sum + ".00 USD" : "") + (other == null ? "" : (sum > 0 ? ", " : "") + other);
        String text = in.cardText(card);
        if (line.isEmpty()) {
            // No expense at all must leave the card on its empty text; the card name labels the
            // failure.
            assertEquals(card.getSimpleName(), "The list is empty", text);
        } else {
            // A contains check, because the card also has income and balance lines around the
            // expense line.
            assertTrue(card.getSimpleName() + ": " + text, text.contains("Total expense: " + line));
        }
    }
}
