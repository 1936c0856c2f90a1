/*
 * Tests payment templates (drawer 17). newTemplate saves a monthly 500 USD expense, and the tests
 * check how operations are created from it and how its next date, L28 of T17, moves on. In the
 * first test, autocreate is on and the start lies two months back on a month's last day. Showing
 * the home templates card is what creates the operations already due. The second test creates
 * operations by hand from the list's popup, then calls advanceTemplateSchedule directly for each
 * repetition code to trace the dates across month ends. ReminderTest also uses newTemplate to add
 * a payment that is due.
 */
package com.beldetec.money.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.widget.DateTimeBox;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** A recurring operation template (drawer 17) and the operations it creates. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    @Test
    public void monthlyTemplateCreatesItsOperationsOnItsDates() {
        MainActivity activity = Steps.start();
        // start is two months back, on that month's last day at 10:00:00.000; a run in mid-May
        // gives 31 March at 10:00.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -2);
        start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        newTemplate(activity, "Rent", start.getTimeInMillis(), "No alarm", true);
        assertEquals("M", TestHost.value("SELECT L29 FROM T17 WHERE L30 = ?", "Rent"));
        String row = Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list)).toString();
        assertTrue(row, row.contains("Rent -> 500.00 USD"));

        // The card is shown twice, leaving for drawer 17 in between, and exactly two operations
        // are expected below, so the second showing must create no duplicates.
        showTemplatesCard(activity);
        TestHost.openDrawerItem(activity, 17);
        showTemplatesCard(activity);

        // Calendar.add clips the day at a shorter month's end: from 31 March, second is 30 April
        // and third is 30 May.
        Calendar second = (Calendar) start.clone();
        second.add(Calendar.MONTH, 1);
        Calendar third = (Calendar) second.clone();
        third.add(Calendar.MONTH, 1);
        // Only start and second are created, ordered by C96, and the template's next date moves on
        // to third.
        assertEquals(start.getTimeInMillis() + "," + second.getTimeInMillis(),
                TestHost.value("SELECT group_concat(C96) FROM (SELECT C96 FROM T14 WHERE L10 = '500' ORDER BY C96)"));
        // Every operation the template created has C74 "B".
        assertEquals("B", TestHost.value("SELECT DISTINCT C74 FROM T14"));
        assertEquals(String.valueOf(third.getTimeInMillis()), TestHost.value("SELECT L28 FROM T17"));
    }

    /**
     * The next date moves by the repetition from the stored one, the day clipped at a shorter
     * month's end (and kept from there on); the reminder follows the new date.
     */
    @Test
    public void repetitionMovesTheNextDateAcrossMonthEnds() {
        MainActivity activity = Steps.start();
        // Next year keeps every date here in the future relative to the run.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        newTemplate(activity, "Loan", at(year, Calendar.JANUARY, 31), "1 day before", false);

        int february = new java.util.GregorianCalendar().isLeapYear(year) ? 29 : 28;
        // From 31 January, one month on clips to February's last day. The "1 day before" reminder
        // in L16 is the day before: in a non-leap year, 28 February for the next date and 27
        // February for the reminder.
        createFromList(activity);
        assertEquals(String.valueOf(at(year, Calendar.FEBRUARY, february)), TestHost.value("SELECT L28 FROM T17"));
        assertEquals(String.valueOf(at(year, Calendar.FEBRUARY, february - 1)), TestHost.value("SELECT L16 FROM T17"));
        // With one operation so far, its C96 equals the template's C96.
        assertEquals(TestHost.value("SELECT C96 FROM T14"), TestHost.value("SELECT C96 FROM T17"));
        // From a clipped 28 February, the next month gives 28 March, not 31: the clipped day is
        // kept.
        createFromList(activity);
        assertEquals(String.valueOf(at(year, Calendar.MARCH, february)), TestHost.value("SELECT L28 FROM T17"));
        // Two creations leave two operations with C43 = 1.
        assertEquals("2", TestHost.value("SELECT count(*) FROM T14 WHERE C43 = 1"));

        BaseFragment host = (BaseFragment) TestHost.shownPage(activity);
        // Each row holds a repetition code as a char, the stored date and the expected next date.
        // The dates are fixed, so leap years are certain: Q goes three months with clipping to 29
        // February 2028, Y goes a year to 28 February 2029, W goes 7 days, B 14 days, D 1 day, and
        // X stays put.
        long[][] moves = {
                {'Q', at(2027, Calendar.NOVEMBER, 30), at(2028, Calendar.FEBRUARY, 29)},
                {'Y', at(2028, Calendar.FEBRUARY, 29), at(2029, Calendar.FEBRUARY, 28)},
                {'W', at(2027, Calendar.DECEMBER, 28), at(2028, Calendar.JANUARY, 4)},
                {'B', at(2027, Calendar.DECEMBER, 25), at(2028, Calendar.JANUARY, 8)},
                {'D', at(2027, Calendar.DECEMBER, 31), at(2028, Calendar.JANUARY, 1)},
                {'X', at(2027, Calendar.DECEMBER, 31), at(2027, Calendar.DECEMBER, 31)}};
        for (long[] move : moves) {
            String code = String.valueOf((char) move[0]);
            // The stored date goes into both date arguments; the only template row's L28 is then
            // read back, and the code is the assertion message.
            host.advanceTemplateSchedule(HandyApplication.getDatabase().getWritableDatabase(), code, "A", move[1], move[1], 1, 0);
            assertEquals(code, String.valueOf(move[2]), TestHost.value("SELECT L28 FROM T17"));
        }
    }

    private static long at(int year, int month, int day) {
        // clear zeroes every field first, so seconds and milliseconds are 0 and only the date and
        // 10:00 local time remain.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 10, 0);
        return c.getTimeInMillis();
    }

    /** Drawer 17, add: an expense of 500 USD from Cash for Housing, monthly from next. */
    static void newTemplate(MainActivity activity, String title, long next, String alarm, boolean auto) {
        TestHost.openDrawerItem(activity, 17);
        Steps.add(activity);
        View form = Steps.page(activity);
        Steps.type(form, R.id.title, title);
        // The type spinner's "Rent" is separate from the title typed above.
        Steps.choose(form, R.id.type, "Rent");
        ((CheckBox) form.findViewById(R.id.active)).setChecked(true);
        Steps.choose(form, R.id.direction, "Expense");
        Steps.type(form, R.id.amount, "500");
        Steps.pick(activity, form, R.id.account, "Cash");
        Steps.pick(activity, form, R.id.currency, "USD");
        Steps.pick(activity, form, R.id.category, "Housing");
        Steps.choose(form, R.id.repetition, "Monthly");
        ((DateTimeBox) form.findViewById(R.id.next_date)).setTimeAndRefresh(next);
        Steps.choose(form, R.id.alarm, alarm);
        ((CheckBox) form.findViewById(R.id.autocreate)).setChecked(auto);
        Steps.save(activity);
    }

    /** Home (drawer 1), scrolled to the templates card: shown, it creates what is due. */
    private static void showTemplatesCard(MainActivity activity) {
        TestHost.openDrawerItem(activity, 1);
        RecyclerView cards = Steps.page(activity).findViewById(R.id.items);
        // Scrolling to position 5 brings the templates card into view; once shown, the card
        // creates what is due.
        cards.scrollToPosition(5);
        TestHost.idle();
    }

    /** The template row's popup "Create" on the list (drawer 17), then the filled form saved. */
    private static void createFromList(MainActivity activity) {
        TestHost.openDrawerItem(activity, 17);
        RecyclerView list = Steps.page(activity).findViewById(R.id.item_list);
        // The popup's menu_icon is taken from the list's last row, and the shadow's listener is
        // called directly with the create item.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.dash_record_create_action));
        TestHost.idle();
        // Create opens a transaction form filled from the template, and saving it records the
        // operation and moves the template's dates on.
        assertTrue(TestHost.shownPage(activity) instanceof TransactionFragment);
        Steps.save(activity);
    }
}
