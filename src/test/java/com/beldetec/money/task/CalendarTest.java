/*
 * Drives the app under Robolectric to check the calendar screen from start to end. An expense is
 * saved for today through the FAB money form, and a task of type Note is saved through the task
 * list. The calendar is then opened, and each day's item list is read as text. tapDay finds the
 * pager page whose grid holds the wanted day, clicks that cell and returns that page's item list.
 * A long click on a row must open the matching editor, and back must return to the calendar.
 */
package com.beldetec.money.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.calendar.CalendarAdapter;
import com.beldetec.money.calendar.CalendarHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.AppUtils;
import hirondelle.date4j.DateTime;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calendar (drawer 3) lists a day's documents and tasks and opens them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarListsEachDaysDocumentsAndTasksAndOpensThem() {
        MainActivity activity = Steps.start();
        Steps.enterExpense(activity, "42", "Food");
        TestHost.openDrawerItem(activity, 19);
        Steps.add(activity);
        Steps.type(Steps.page(activity), R.id.name, "Call the bank");
        Steps.pick(activity, Steps.page(activity), R.id.type, "Note");
        Steps.save(activity);

        // Both days checked below come from this one instant: today is now itself, and tomorrow is
        // now plus one day.
        long now = System.currentTimeMillis();
        TestHost.openDrawerItem(activity, 3);
        assertTrue(TestHost.shownPage(activity) instanceof CalendarHost);
        // The expense row reads as direction and category, then amount and currency; the typed
        // "42" is shown with two decimals as "42.00".
        ListView today = tapDay(activity, now);
        assertEquals(Arrays.asList("Expense (Food) | 42.00 USD"), Steps.rows(today));
        ListView tomorrow = tapDay(activity, AppUtils.addDays(now, 1));
        assertEquals(Arrays.asList("Call the bank | Active"), Steps.rows(tomorrow));

        // A long click, not a plain tap, opens the item; tomorrow's list holds only the task, so
        // its first child is the task row.
        tomorrow.getChildAt(0).performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof TaskDocumentFragment);
        assertEquals("Call the bank", ((TextView) Steps.page(activity).findViewById(R.id.name)).getText().toString());

        // Back pops the task editor; tapDay is called again to fetch today's list from the current
        // pager instead of reusing the earlier reference.
        activity.onBackPressed();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof CalendarHost);
        tapDay(activity, now).getChildAt(0).performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof TransactionFragment);
        // The transaction editor shows the amount as typed, "42", unlike the list's "42.00".
        assertEquals("42", ((TextView) Steps.page(activity).findViewById(R.id.amount)).getText().toString());
    }

    /** A tap on the day's cell in its month's grid; returns the list of the day's items. */
    private static ListView tapDay(MainActivity activity, long time) {
        // The day is built in the default time zone, and isSameDayAs compares the grid's cells
        // against it.
        DateTime day = DateTime.forInstant(time, TimeZone.getDefault());
        ViewPager pager = Steps.page(activity).findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            GridView grid = page.findViewById(R.id.calendar_gridview);
            CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
            // A page is matched by the month of its cell 15 alone, not by the year, so the first
            // page in the pager whose cell 15 falls in that month is searched.
            if (days.getDays().get(15).getMonth().equals(day.getMonth())) {
                for (int d = 0; d < days.getDays().size(); d++) {
                    if (days.getDays().get(d).isSameDayAs(day)) {
                        // The position d serves both as the grid's child index and as the item id,
                        // so this relies on each day having a child view at its own position.
                        grid.performItemClick(grid.getChildAt(d), d, d);
                        TestHost.idle();
                        // The list is looked up inside this pager page, not the whole screen, so
                        // the list belongs to the month that was tapped.
                        return page.findViewById(R.id.items);
                    }
                }
            }
        }
        // This is reached when none of the pager's current children holds a cell for the day.
        throw new AssertionError("no cell for " + day);
    }
}
