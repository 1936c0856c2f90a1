/*
 * Exercises the task list (drawer 19) and task types (drawer 1009) through their forms. It checks
 * both the screens and the rows written to the database, read with TestHost.value. The first test
 * saves a shopping list with two goods lines and a plain task, marks the plain task Done, and then
 * uses the list's filter dialog to check which titles each status shows. The second creates a task
 * type, renames and retypes it, and picks it in a new task. open and titlesWithStatus both work on
 * R.id.item_list of the shown page.
 */
package com.beldetec.money.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.tasktype.TaskTypeEditFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.DateTimeBox;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tasks and shopping lists (drawer 19), and task types (drawer 1009). */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Test
    public void shoppingListIsSavedWithItemsAndTheListFiltersByStatus() {
        MainActivity activity = Steps.start();
        // due is 08:00 three days from now.
        long due = AppUtils.atEightAm(AppUtils.addDays(System.currentTimeMillis(), 3));
        TestHost.openDrawerItem(activity, 19);
        Steps.add(activity);
        // The tab order fixes the indexes passed to Steps.tab: 1 is Shopping and 3 is Alarm.
        assertEquals("Project | Shopping | Party | Alarm | Comment", TestHost.texts(activity.findViewById(R.id.tabs)));
        View form = Steps.page(activity);
        Steps.type(form, R.id.name, "Weekly shopping");
        Steps.pick(activity, form, R.id.type, "Note");
        ((DateTimeBox) form.findViewById(R.id.doc_date)).setTimeAndRefresh(due);
        Steps.tab(activity, 1);
        item(activity, 0, "Milk", "2", "3.50");
        item(activity, 1, "Bread", "1", "2.00");
        Steps.save(activity);

        // C97 holds the due time as the exact millisecond value that was set.
        assertEquals(String.valueOf(due), TestHost.value("SELECT C97 FROM T12 WHERE C8 = ?", "Weekly shopping"));
        assertEquals("A", TestHost.value("SELECT L13 FROM T12 WHERE C8 = ?", "Weekly shopping"));
        // L10 adds up the lines' sums, not quantity times sum: 3.50 + 2.00 gives 5.5, where 2 ×
        // 3.50 + 2.00 would give 9.
        assertEquals("5.5", TestHost.value("SELECT L10 FROM T12 WHERE C8 = ?", "Weekly shopping"));
        // Each line of T13 is joined to its goods in T7 through C53 and rendered as "qty x sum
        // status"; both lines keep the typed text and status "A".
        String line = "SELECT r.C22 || ' x ' || r.C21 || ' ' || r.L13 FROM T13 r JOIN T7 g ON r.C53 = g.id WHERE g.C8 = ?";
        assertEquals("2 x 3.50 A", TestHost.value(line, "Milk"));
        assertEquals("1 x 2.00 A", TestHost.value(line, "Bread"));

        Steps.add(activity);
        form = Steps.page(activity);
        Steps.type(form, R.id.name, "Call the bank");
        Steps.pick(activity, form, R.id.type, "Note");
        Steps.save(activity);
        // The task is reopened from the list and set to Done, which is stored in L13 as "P".
        open(activity, "Call the bank");
        Steps.choose(Steps.page(activity), R.id.status, "Done");
        Steps.save(activity);
        assertEquals("P", TestHost.value("SELECT L13 FROM T12 WHERE C8 = ?", "Call the bank"));

        // The Done filter shows only the finished task, Active only the shopping list, and Any
        // shows both.
        assertEquals(Arrays.asList("Call the bank"), titlesWithStatus(activity, "Done"));
        assertEquals(Arrays.asList("Weekly shopping"), titlesWithStatus(activity, "Active"));
        assertEquals(2, titlesWithStatus(activity, "Any").size());
    }

    @Test
    public void taskTypeIsCreatedEditedAndUsedByATask() {
        MainActivity activity = Steps.start();
        TestHost.openDrawerItem(activity, 1009);
        Steps.add(activity);
        Steps.type(Steps.page(activity), R.id.name, "Groceries");
        Steps.choose(Steps.page(activity), R.id.type, "Shopping");
        Steps.save(activity);
        // The type spinner's "Shopping" is stored as "S" in L20.
        assertEquals("S", TestHost.value("SELECT L20 FROM T1 WHERE C8 = ?", "Groceries"));
        assertTrue(Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list)).contains("Groceries | Type Shopping | Menu"));

        // Tapping the row opens the type's editor, and saving updates the same row: no row named
        // Groceries remains, and its code becomes "C".
        open(activity, "Groceries");
        assertTrue(TestHost.shownPage(activity) instanceof TaskTypeEditFragment);
        Steps.type(Steps.page(activity), R.id.name, "Market");
        Steps.choose(Steps.page(activity), R.id.type, "Call");
        Steps.save(activity);
        assertEquals("C", TestHost.value("SELECT L20 FROM T1 WHERE C8 = ?", "Market"));
        assertEquals("0", TestHost.value("SELECT count(*) FROM T1 WHERE C8 = ?", "Groceries"));
        assertTrue(Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list)).contains("Market | Type Call | Menu"));

        TestHost.openDrawerItem(activity, 19);
        Steps.add(activity);
        Steps.type(Steps.page(activity), R.id.name, "Buy apples");
        Steps.pick(activity, Steps.page(activity), R.id.type, "Market");
        Steps.save(activity);
        // The task's C92 holds the id of the type picked by name.
        assertEquals(TestHost.value("SELECT id FROM T1 WHERE C8 = ?", "Market"),
                TestHost.value("SELECT C92 FROM T12 WHERE C8 = ?", "Buy apples"));
        String row = Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list)).toString();
        // The whole rows text is the assertion message, so a failure shows what the list held.
        assertTrue(row, row.contains("Buy apples | Active. Normal. Market."));
    }

    /** Fills the goods line at index: goods picked by name, quantity and sum typed. */
    private static void item(MainActivity activity, int index, String goods, String qty, String sum) {
        // Goods lines are children of R.id.content taken by index, and each field is looked up
        // inside its own line's view.
        ViewGroup line = (ViewGroup) ((ViewGroup) Steps.page(activity).findViewById(R.id.content)).getChildAt(index);
        Steps.pick(activity, line, R.id.goods, goods);
        Steps.type(line, R.id.qty, qty);
        Steps.type(line, R.id.sum, sum);
        TestHost.idle();
    }

    /** A tap on the list row whose texts start with title. */
    static void open(MainActivity activity, String title) {
        ViewGroup list = Steps.page(activity).findViewById(R.id.item_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first row whose text starts with title wins, so a shorter title can match a
            // longer row before an exact one.
            if (TestHost.texts(list.getChildAt(i)).startsWith(title)) {
                list.getChildAt(i).performClick();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The task list's filter dialog with the status chosen; returns the task titles shown. */
    private static List<String> titlesWithStatus(MainActivity activity, String status) {
        shadowOf(activity).clickMenuItem(R.id.filter);
        TestHost.idle();
        // The dialog fragment is found by the tag TaskFilterDialog's class name; the status
        // spinner is searched from the dialog's root view, and the positive button applies the
        // filter.
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TaskFilterDialog.class.getName());
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        Steps.choose(dialog.findViewById(R.id.status).getRootView(), R.id.status, status);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        List<String> titles = new java.util.ArrayList<>();
        for (String row : Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list))) {
            // Rows are split on " | ", and rows without a separator are skipped, so only rows that
            // begin with a title are kept.
            String[] parts = row.split(" \\| ");
            if (parts.length > 1) {
                titles.add(parts[0]);
            }
        }
        return titles;
    }
}
