/*
 * Enters each kind of money document through its form from the dashboard and checks the outcome
 * three ways: the rows written, read by SQL through TestHost.value; the account balance, through
 * the balance helper; and the texts on the dashboard and the document's journal page. Every test
 * starts with a fresh wizard run, so the only money before it is the 1000 put in "Wallet", and
 * each worked balance below starts from that figure. Balance strings carry two decimal digits
 * without a point, so 698.00 reads "69800".
 */
package com.beldetec.money.document;

import static com.beldetec.money.document.DocTestSupport.*;
import static com.beldetec.money.TestHost.shownTexts;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transaction.OperationPagerFragment;
import com.beldetec.money.widget.SelectBox;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Money documents entered through their forms from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    @Test
    public void incomeAndSplitExpenseAreSavedPostedAndShown() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.money_btn_vertical);
        pick(a, R.id.account, "Wal");
        // The first save comes before any amount is typed, to check that it is refused.
        save(a);
        // an empty amount is refused: the form stays with the amount marked as required
        assertTrue(TestHost.shownPage(a) instanceof TransactionFragment);
        assertEquals(a.getString(R.string.required_field_error), ((EditText) view(a, R.id.amount)).getError());
        assertEquals("1", value("SELECT count(*) FROM T14"));

        // Direction position 1 makes this document the one later counted as "Total income"; the
        // next form opens on "Expense" and keeps that direction.
        choose(a, R.id.direction, 1);
        create(a, R.id.category, "Salary");
        type(a, R.id.amount, "200");
        // Tabs are picked by position: 0 project, 2 party, 3 comment, in the order the next form's
        // tab row shows them.
        tab(a, 0);
        create(a, R.id.project, "Home");
        tab(a, 2);
        create(a, R.id.party, "Acme");
        tab(a, 3);
        type(a, R.id.comment, "March pay");
        save(a);
        // The joined row reads amount, C74, category, party, project, comment and L22, so every
        // value typed above must have reached the saved income.
        assertEquals("200|A|Salary|Acme|Home|March pay|1", value("SELECT t.L10||'|'||t.C74||'|'||c.C8||'|'||p.C8||'|'||j.C8||'|'||t.L23||'|'||t.L22"
                + " FROM T14 t JOIN T6 c ON c.id = t.C26 JOIN T8 p ON p.id = t.C83 JOIN T24 j ON j.id = t.C42 WHERE t.C74 = 'A'"));

        // the expense: the form remembers account, party and project; three split lines
        openForm(a, R.id.money_btn_vertical);
        // "Wallet (1 200.00)" is the 1000 opening amount plus the 200 income just saved.
        assertTrue(shownTexts(page(a)).containsAll(asList("Expense", "Home", "Wallet (1 200.00)", "Acme")));
        // each tab, the toolbar's save item and the round save button show their word
        assertEquals(asList("Project", "Split", "Party", "Comment"), shownTexts(a.findViewById(R.id.tabs)));
        assertEquals(asList("Transaction", "Save"), shownTexts(a.findViewById(R.id.toolbar)));
        assertEquals(asList("Save"), shownTexts(fab(page(a))));
        create(a, R.id.category, "Food");
        type(a, R.id.amount, "50");
        tab(a, 1);
        RecyclerView lines = view(a, R.id.transactions);
        // openLine returns the first line from the top whose editing grid is open.
        View line = openLine(lines);
        type((EditText) line.findViewById(R.id.amount), "20");
        create(a, (SelectBox) line.findViewById(R.id.category), "Fuel");
        // openLine is called again after the add icon, to reach whichever line is open now.
        line.findViewById(R.id.add_new_row_icon).performClick();
        TestHost.idle();
        type((EditText) openLine(lines).findViewById(R.id.amount), "5");
        // the first line takes what the other lines leave of the amount
        assertTrue(shownTexts(page(a)).containsAll(asList("50.00 USD/50", "Food/Wallet/25.00 USD/Acme/Home",
                "Fuel/Wallet/20 USD/Acme/Home", "Food/Wallet/5 USD/Acme/Home")));
        save(a);
        assertEquals("50.00|1|B|Food", value("SELECT t.L10||'|'||t.L77||'|'||t.C74||'|'||c.C8 FROM T14 t JOIN T6 c ON c.id = t.C26 WHERE t.C74 = 'B'"));
        assertEquals("25.00 Food,20 Fuel,5 Food", value("SELECT group_concat(s.L10||' '||c.C8) FROM T36 s JOIN T6 c ON c.id = s.C26"));
        assertEquals("5", value("SELECT count(*) FROM T23"));
        // 1000 + 200 − 50 leaves 1 150.00, read as "115000".
        assertEquals("115000", balance("Wallet", "USD"));
        assertTrue(shownTexts(page(a)).containsAll(asList("Total income", "200.00 USD", "Total expense", "50.00 USD")));

        TestHost.openDrawerItem(a, 2);
        List<String> journal = shownTexts(page(a));
        // "1 200.00" and "1 150.00" are Wallet's running balances after each of the two documents.
        assertTrue(journal.containsAll(asList("200.00 USD -> Acme", "Wallet. Salary. Home. March pay", "1 200.00",
                "50.00 USD -> Acme", "Wallet. Food. Home", "1 150.00")));
    }

    @Test
    public void transferWithFeeMovesMoneyBetweenAccounts() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.transfer_btn_vertical);
        pick(a, R.id.account, "Wal");
        create(a, R.id.account_to, "Bank");
        type(a, R.id.amount, "300");
        tab(a, 2);
        create(a, R.id.tax, "Fee");
        type(a, R.id.tax_amount, "2");
        save(a);
        assertEquals("300|2|Fee|1", value("SELECT t.L10||'|'||t.L49||'|'||c.C8||'|'||t.L22 FROM T18 t JOIN T6 c ON c.id = t.L52"));
        // Wallet pays the 300 and the 2 fee, 1000 − 302 = 698.00, while Bank receives only the
        // 300.
        assertEquals("69800", balance("Wallet", "USD"));
        assertEquals("30000", balance("Bank", "USD"));
        // The dashboard's 998.00 is 698 + 300, the money left across both accounts after the fee.
        assertTrue(shownTexts(page(a)).contains("998.00 USD"));
        TestHost.openDrawerItem(a, 15);
        assertTrue(shownTexts(page(a)).containsAll(asList("300.00 USD", "Wallet -> Bank + 2 USD Fee", "302.00 USD")));
    }

    @Test
    public void exchangeConvertsAtTheCurrencyRate() {
        MainActivity a = startEuroExchange();
        // Typing 110 at rate 1.1 fills the target amount with 110 / 1.1 = 100, and the note shows
        // the rate both ways, 1 / 1.1 ≈ 0.90909.
        type(a, R.id.amount, "110");
        assertEquals("100", ((EditText) view(a, R.id.amount_to)).getText().toString());
        assertEquals("1.10000 / 0.90909", ((EditText) view(a, R.id.rate_note)).getText().toString());
        save(a);
        assertEquals("110|100|1", value("SELECT L10||'|'||L19||'|'||L22 FROM T19"));
        // each leg is posted in its own currency, with its value in the base currency
        assertEquals("L 10000 11000,K 11000 11000", value("SELECT group_concat(C74||' '||L10||' '||L18) FROM T23 WHERE L8 = 'E'"));
        // Only the USD leg touches Wallet, 1000 − 110 = 890.00, while Euro cash holds 100 EUR.
        assertEquals("89000", balance("Wallet", "USD"));
        assertEquals("10000", balance("Euro cash", "EUR"));
        assertTrue(shownTexts(page(a)).contains("890.00 USD, 100.00 EUR"));
        TestHost.openDrawerItem(a, 16);
        assertTrue(shownTexts(page(a)).containsAll(asList("110.00 USD -> 100.00 EUR", "Wallet -> Euro cash ")));
    }

    @Test
    public void lentMoneyIsADebtWithAReturnReminder() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.deal_btn_vertical);
        // The debt form has its own tab set; Return date sits at position 3, used below.
        assertEquals(asList("Project", "Split", "Category", "Return date", "Comment"), shownTexts(a.findViewById(R.id.tabs)));
        assertEquals("I lend money", ((android.widget.Spinner) view(a, R.id.direction)).getSelectedItem().toString());
        pick(a, R.id.account, "Wal");
        create(a, R.id.party, "Bob");
        type(a, R.id.amount, "100");
        // The return-date box is not shown until its tab is selected.
        assertFalse(view(a, R.id.return_date_smart_box).isShown());
        tab(a, 3);
        pickDate(a, R.id.return_date, 2027, 0, 15);
        // This tap sets the reminder flag, read back as the last field of the query, 1.
        tap(a, R.id.notify_on_return);
        save(a);
        assertEquals("100|G|Bob|15/01/2027|1", value("SELECT d.L10||'|'||d.C74||'|'||p.C8||'|'||strftime('%d/%m/%Y', d.C99 / 1000, 'unixepoch', 'localtime')||'|'||d.M20"
                + " FROM T9 d JOIN T8 p ON p.id = d.C83"));
        assertEquals("-10000", value("SELECT L10 FROM T20"));
        // The lent 100 comes back from T20 with a minus sign, and Wallet ends at 1000 − 100 =
        // 900.00.
        assertEquals("90000", balance("Wallet", "USD"));
        TestHost.openDrawerItem(a, 13);
        assertTrue(shownTexts(page(a)).containsAll(asList("100.00 USD -> Bob", "I lend money. 15/01/2027. Wallet. ")));
    }

    @Test
    public void purchaseReceiptTotalsItsGoodsLines() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.purchase_btn_vertical);
        // The purchase form's tab set differs again, starting with Type and ending with Add.
        assertEquals(asList("Type", "Project", "Party", "Comment", "Add"), shownTexts(a.findViewById(R.id.tabs)));
        pick(a, R.id.account, "Wal");
        RecyclerView rows = view(a, R.id.transactions);
        // openRow scans from the last child backwards, so it returns the lowest row that has a
        // goods box.
        View row = openRow(rows);
        create(a, (SelectBox) row.findViewById(R.id.goods), "Milk");
        type((EditText) row.findViewById(R.id.qty), "2");
        type((EditText) row.findViewById(R.id.price), "1.5");
        row.findViewById(R.id.add_new_row_icon).performClick();
        TestHost.idle();
        row = openRow(rows);
        create(a, (SelectBox) row.findViewById(R.id.goods), "Bread");
        type((EditText) row.findViewById(R.id.price), "2");
        // No quantity is typed for Bread, yet its sum is 2.00, so the row uses a quantity of 1;
        // with Milk at 2 × 1.5 = 3.00 the total is 5.00.
        assertEquals("2.00", ((EditText) row.findViewById(R.id.sum)).getText().toString());
        assertEquals("5.00", ((EditText) view(a, R.id.total_amount)).getText().toString());
        save(a);
        assertEquals("5.00|X|1", value("SELECT L10||'|'||C74||'|'||L22 FROM T10"));
        // The typed quantity is stored as "2", while Bread's untouched quantity is stored as
        // "1.000".
        assertEquals("Milk 2 1.5 3.00,Bread 1.000 2 2.00", value("SELECT group_concat(g.C8||' '||l.C22||' '||l.C23||' '||l.C21) FROM T11 l JOIN T7 g ON g.id = l.C53"));
        // 1000 − 5 = 995.00.
        assertEquals("99500", balance("Wallet", "USD"));
        TestHost.openDrawerItem(a, 12);
        assertTrue(shownTexts(page(a)).containsAll(asList("5.00 USD", "Wallet. ")));
    }

    @Test
    public void quickEntryPagerTakesSeveralOperationsInARow() {
        MainActivity a = startThroughWizard();
        // Menu.FIRST + 2 is the options item that opens the quick-entry pager.
        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        TestHost.idle();
        Fragment pager = TestHost.shownPage(a);
        assertTrue(pager instanceof OperationPagerFragment);
        // The child fragments are read once, and pages.get(i) is used as the page at pager
        // position i.
        List<Fragment> pages = pager.getChildFragmentManager().getFragments();
        View income = pages.get(0).getView();
        type((EditText) income.findViewById(R.id.amount), "40");
        pick((SelectBox) income.findViewById(R.id.account), "Wal");
        // The transfer page below shows 40 without any typing, carried over from this page by save
        // and copy.
        saveAndCopy(income);

        ((ViewPager) pager.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        TestHost.idle();
        // Moving the pager retitles the action bar after the shown page.
        assertEquals("Transfer", a.getSupportActionBar().getTitle().toString());
        View transfer = pages.get(1).getView();
        assertEquals("40", ((EditText) transfer.findViewById(R.id.amount)).getText().toString());
        pick((SelectBox) transfer.findViewById(R.id.account), "Wal");
        create(a, (SelectBox) transfer.findViewById(R.id.account_to), "Bank");
        saveAndCopy(transfer);

        ((ViewPager) pager.getView().findViewById(R.id.viewpager)).setCurrentItem(3);
        TestHost.idle();
        View deal = pages.get(3).getView();
        pick((SelectBox) deal.findViewById(R.id.account), "Wal");
        create(a, (SelectBox) deal.findViewById(R.id.party), "Bob");
        saveAndCopy(deal);

        // After three saves the pager is still the shown page, since save and copy never closes
        // the form.
        assertTrue(TestHost.shownPage(a) instanceof OperationPagerFragment);
        // Each of the three documents stored 40; the first page's transaction is found by C74 =
        // 'B', the value the split expense has in the first test.
        assertEquals("40|40|40", value("SELECT (SELECT L10 FROM T14 WHERE C74 = 'B')||'|'||(SELECT L10 FROM T18)||'|'||(SELECT L10 FROM T9)"));
        // Wallet pays 40 three times, 1000 − 40 − 40 − 40 = 880.00; the transfer's 40 goes to
        // Bank.
        assertEquals("88000", balance("Wallet", "USD"));
    }

    private static View openRow(RecyclerView rows) {
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            // A row counts as open when it contains a goods box.
            if (rows.getChildAt(i).findViewById(R.id.goods) != null) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no open row");
    }

    private static View openLine(RecyclerView lines) {
        for (int i = 0; i < lines.getChildCount(); i++) {
            // A line counts as open when it contains smart_grid; the scan runs from the top.
            if (lines.getChildAt(i).findViewById(R.id.smart_grid) != null) {
                return lines.getChildAt(i);
            }
        }
        throw new AssertionError("no open line");
    }
}
