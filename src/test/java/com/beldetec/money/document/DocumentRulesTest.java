/*
 * Drives the money forms end to end through the UI and checks their results both on screen and in
 * the database tables. A split document keeps USD and EUR totals apart. Editing a document
 * replaces its posting and rebuilds month balances. An exchange derives the target amount from the
 * rates until one is typed. Incomplete transfer, split and deal forms are refused without writing
 * rows, and the form tutorial can only be left through its own button. Each test first runs the
 * wizard, which leaves Wallet at 100000 USD minor units and one T14 row. Each test then queries
 * T14, T22, T23 and T36 through `value` and `balance`.
 */
package com.beldetec.money.document;

import static com.beldetec.money.document.DocTestSupport.*;
import static com.beldetec.money.TestHost.shownTexts;
import static com.beldetec.money.TestHost.value;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.widget.SelectBox;
import com.github.amlcurran.showcaseview.ShowcaseView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the money documents rest on: split totals, rate conversion, balances T22/T23,
 * refusals, the form's tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {

    @Test
    public void splitLinesInAnotherCurrencyNeitherCountInTheTotalNorTakeFromTheFirstLine() {
        // The wizard leaves Wallet with 100000 USD minor units, so each balance below is 100000
        // minus the saved amounts.
        MainActivity a = startThroughWizard();
        openForm(a, R.id.money_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "18");
        tab(a, 1);
        RecyclerView lines = view(a, R.id.transactions);
        // `openLine` is looked up again before each field, so every action reaches whichever split
        // row is open at that moment.
        type((EditText) openLine(lines).findViewById(R.id.amount), "5");
        openLine(lines).findViewById(R.id.add_new_row_icon).performClick();
        TestHost.idle();
        // The new row gets a currency created on the spot, so this line is in EUR and no longer in
        // the document's USD.
        create(a, (SelectBox) openLine(lines).findViewById(R.id.currency), "EUR");
        type((EditText) openLine(lines).findViewById(R.id.amount), "3");
        // the EUR line leaves the first line at 18 - 5; the total names each currency
        assertTrue(shownTexts(page(a)).containsAll(asList("3.00 EUR, 18.00 USD/18", "Others/Wallet/13.00 USD", "Others/Wallet/3 EUR")));
        // The first line holds only the remainder in its own currency: 18 - 5 = 13 USD. The 3 EUR
        // line is listed but not subtracted.
        save(a);
        assertEquals("18.00", value("SELECT L10 FROM T14 WHERE L77 = 1"));
        assertEquals("13.00 USD,5 USD,3 EUR", value("SELECT group_concat(s.L10||' '||c.C8) FROM T36 s JOIN T4 c ON c.id = s.C46"));
        // Only USD lines reduce the USD balance: 100000 - 1800 = 98200. The EUR line starts a EUR
        // balance of its own at -300.
        assertEquals("98200", balance("Wallet", "USD"));
        assertEquals("-300", balance("Wallet", "EUR"));
    }

    @Test
    public void editingADocumentTakesBackItsPostingsAndAnEarlierMonthCarriesForward() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.money_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "100");
        save(a);
        // 100000 - 10000 = 90000 after the first save, the balance the edit below must replace.
        assertEquals("90000", balance("Wallet", "USD"));

        // the journal row opens the editor: the amount becomes 150, the date a day of last month
        TestHost.openDrawerItem(a, 2);
        RecyclerView list = view(a, R.id.item_list);
        // The last row is opened, and the amount check below confirms it is this expense.
        list.getChildAt(list.getChildCount() - 1).performClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(a) instanceof TransactionFragment);
        assertEquals("100", ((EditText) view(a, R.id.amount)).getText().toString());
        type(a, R.id.amount, "150");
        // Moving the date back a month makes the edit touch a month before the current one, so a
        // balance must be carried forward.
        pickDate(a, R.id.doc_date, 2026, 10, 20);
        save(a);
        // A single T23 row for the document shows the old posting was taken back, not kept next to
        // the new one.
        assertEquals("1", value("SELECT count(*) FROM T23 WHERE L7 = (SELECT id FROM T14 WHERE C74 = 'B')"));
        // November opens with -150 and December carries it: 1000 - 150
        assertEquals("2026-11:-15000,2026-12:85000", value("SELECT group_concat(strftime('%Y-%m', L4 / 1000, 'unixepoch', 'localtime')||':'||L10)"
                + " FROM (SELECT * FROM T22 ORDER BY L4)"));
    }

    /**
     * The exchange starts with rates of 1 on one side and 1.1 on the other, as the arithmetic
     * below uses them.
     */
    @Test
    public void exchangeConvertsTheAmountAtTheRatesAndKeepsATypedTargetAmount() {
        MainActivity a = startEuroExchange();
        type(a, R.id.amount, "100");
        // 100 x 1 / 1.1, to two places
        assertEquals("90.91", ((EditText) view(a, R.id.amount_to)).getText().toString());
        // Once the target is typed it stays as typed, and the note then shows the implied rates
        // both ways: 100 / 95 = 1.05263 and 95 / 100 = 0.95000.
        type(a, R.id.amount_to, "95");
        assertEquals("95", ((EditText) view(a, R.id.amount_to)).getText().toString());
        assertEquals("1.05263 / 0.95000", ((EditText) view(a, R.id.rate_note)).getText().toString());
        save(a);
        // the EUR leg is worth 95 x 1.1 = 104.50 in the base currency
        assertEquals("L 9500 10450,K 10000 10000", value("SELECT group_concat(C74||' '||L10||' '||L18) FROM T23 WHERE L8 = 'E'"));
        assertEquals("9500", balance("Euro cash", "EUR"));
    }

    @Test
    public void formsRefuseWhatTheirChecksMiss() {
        // Each form below is saved incomplete. The page must stay open, an error must show, and no
        // row may reach the form's table.
        MainActivity a = startThroughWizard();
        openForm(a, R.id.transfer_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "10");
        save(a);
        assertTrue(TestHost.shownPage(a) instanceof TransferFragment);
        // The missing destination account is flagged on its field, and T18 stays empty.
        assertEquals(a.getString(R.string.required_field_error), ((EditText) view(a, R.id.account_to)).getError());
        assertEquals("0", value("SELECT count(*) FROM T18"));

        // a split line with an amount and no category names its row
        openForm(a, R.id.money_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "30");
        tab(a, 1);
        RecyclerView lines = view(a, R.id.transactions);
        View line = openLine(lines);
        type((EditText) line.findViewById(R.id.amount), "10");
        // The long click leaves this row's category empty, which is the state the save must
        // refuse.
        line.findViewById(R.id.category).performLongClick();
        TestHost.idle();
        save(a);
        assertTrue(TestHost.shownPage(a) instanceof TransactionFragment);
        // The error text carries the row's number, so the user can find the bad line among the
        // splits.
        assertTrue(shownTexts(a.getWindow().getDecorView()).contains(a.getString(R.string.row_category_empty_error) + " 2"));
        // Only the row the wizard wrote is in T14, so the refused split document left nothing.
        assertEquals("1", value("SELECT count(*) FROM T14"));

        // a deal needs its party
        openForm(a, R.id.deal_btn_vertical);
        pick(a, R.id.account, "Wal");
        type(a, R.id.amount, "10");
        save(a);
        assertEquals(a.getString(R.string.required_field_error), ((EditText) view(a, R.id.party)).getError());
        assertEquals("0", value("SELECT count(*) FROM T9"));
    }

    /**
     * Returns the split row currently expanded for editing, found by its `smart_grid` child. It
     * fails the test if no row is open.
     */
    private static View openLine(RecyclerView lines) {
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (lines.getChildAt(i).findViewById(R.id.smart_grid) != null) {
                return lines.getChildAt(i);
            }
        }
        throw new AssertionError("no open line");
    }

    @Test
    public void aTutorialLeftWithBackGoesWithItsOkAndOtherwiseRunsToItsEnd() {
        MainActivity a = startThroughWizard();
        openForm(a, R.id.money_btn_vertical);
        ShowcaseView left = tutorial(a);
        // Back does not close the overlay; it stays on until its button is pressed.
        a.onBackPressed();
        TestHost.idle();
        assertTrue(left.isShowing());
        left.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        TestHost.idle();
        assertFalse(left.isShowing());

        // Reopening the form shows the tutorial again, since the first one was dismissed early
        // rather than finished.
        openForm(a, R.id.money_btn_vertical);
        ShowcaseView steps = tutorial(a);
        // Three presses walk through the steps, and the overlay is hidden only after the last one.
        for (int step = 0; step < 3; step++) {
            assertTrue(steps.isShowing());
            steps.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            TestHost.idle();
        }
        assertFalse(steps.isShowing());
        // The flag is set only when the walkthrough runs to its end, not when it is dismissed
        // early.
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean("B86", false));
    }

    /** The tutorial overlay over the activity's content, the newest one shown. */
    private static ShowcaseView tutorial(MainActivity a) {
        // Overlays are added as children of the content view. The loop keeps the last showing one,
        // which is the newest because later overlays come later in child order.
        ViewGroup window = a.findViewById(android.R.id.content);
        ShowcaseView shown = null;
        for (int i = 0; i < window.getChildCount(); i++) {
            if (window.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) window.getChildAt(i)).isShowing()) {
                shown = (ShowcaseView) window.getChildAt(i);
            }
        }
        assertNotNull(shown);
        return shown;
    }
}
