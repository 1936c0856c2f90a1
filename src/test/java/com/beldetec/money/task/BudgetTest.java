/*
 * Tests budgets through the UI: a budget is made from the drawer, a planned amount is typed on the
 * category lines, it is saved, and then the progress page is opened from the list row's popup. The
 * stored rows are checked with SQL: one T15 row for the month and one T16 row per planned
 * category. Progress rows are compared as text in the order the page shows them, so both the
 * number formatting and the row order are part of what is tested.
 */
package com.beldetec.money.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.budget.document.BudgetProgressFragment;
import com.beldetec.money.util.AppUtils;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** A budget (drawer 18) with planned amounts per category, and its progress page. */
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    @Test
    public void budgetIsPlannedPerCategoryAndItsProgressComparesTheDocuments() {
        // One 100 Food expense in the current month, which the progress should count against the
        // plan.
        MainActivity activity = Steps.start();
        Steps.enterExpense(activity, "100", "Food");

        TestHost.openDrawerItem(activity, 18);
        Steps.add(activity);
        // The new budget form shows these tabs.
        assertEquals("Account | Project | Comment", TestHost.texts(activity.findViewById(R.id.tabs)));
        plan(activity, "Food", null, "300");
        Steps.save(activity);

        long month = AppUtils.startOfMonth(System.currentTimeMillis());
        // The budget starts at the start of the current month, stored in C96.
        assertEquals(String.valueOf(month), TestHost.value("SELECT C96 FROM T15"));
        // Planned expense is stored on T15 with a minus sign, while the category's T16 line keeps
        // the positive 300.
        assertEquals("-300", TestHost.value("SELECT L10 FROM T15"));
        assertEquals("300", TestHost.value("SELECT k.L10 FROM T16 k JOIN T6 c ON k.C26 = c.id WHERE c.C8 = ?", "Food"));
        List<String> rows = Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.item_list));
        // The budget shows as the list's last row, amount first.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("-300.00 | "));

        List<String> progress = openProgress(activity);
        // Plan 300, fact 100, left 300 - 100 = 200.
        assertTrue(progress.toString(), progress.contains("Food (300.00) | 100.00/200.00"));
    }

    /**
     * Progress sums the period's documents per planned category (plan, fact/left), income and
     * expense totals and their balance; documents outside the period and unplanned categories stay
     * out until "show non-categories" is chosen.
     */
    @Test
    public void progressSumsThePeriodsDocumentsPerPlannedCategory() {
        MainActivity activity = Steps.start();
        Steps.enterMoney(activity, "Expense", "100", "Food", 0);
        Steps.enterMoney(activity, "Expense", "250", "Food", 0);
        Steps.enterMoney(activity, "Expense", "20", "Transport", 0);
        Steps.enterMoney(activity, "Income", "1200", "Salary", 0);
        Steps.enterMoney(activity, "Expense", "30", "Others", 0);
        // This expense is dated a month back, so it falls outside the budget's period and is not
        // counted.
        Steps.enterMoney(activity, "Expense", "77", "Food", AppUtils.addMonths(System.currentTimeMillis(), -1));

        TestHost.openDrawerItem(activity, 18);
        Steps.add(activity);
        plan(activity, "Food", null, "300");
        plan(activity, "Transport", null, "50");
        plan(activity, "Salary", "1000", null);
        Steps.save(activity);

        List<String> progress = openProgress(activity);
        // Traced: income plan 1000, fact 1200, left 1000 - 1200 = -200; expenses plan 300 + 50 =
        // 350, fact 100 + 250 + 20 = 370, left -20; the balance row gives 1000 - 350 = 650 and
        // 1200 - 370 = 830, left -180; Food is 350 against 300, so -50. Others (30) and last
        // month's 77 are left out.
        assertEquals(Arrays.asList(
                "1 000.00 | 1 200.00/-200.00", "350.00 | 370.00/-20.00", "650.00 | 830.00/-180.00",
                "Salary (1 000.00) | 1 200.00/-200.00", "Food (300.00) | 350.00/-50.00",
                "Transport (50.00) | 20.00/30.00"), progress);

        // With unplanned categories shown, Others appears with a plan of 0.00 and its 30.00.
        shadowOf(activity).clickMenuItem(R.id.show_non_categories);
        TestHost.idle();
        progress = Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.content));
        assertTrue(progress.toString(), progress.contains("Others (0.00) | 30.00"));
    }

    /** Types the income and expense of the category's line on the budget form. */
    private static void plan(MainActivity activity, String category, String income, String expense) {
        // Each form line holds a group whose second child shows the category name, then the income
        // field, then the expense field; a null amount leaves its field untouched.
        ViewGroup content = Steps.page(activity).findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) content.getChildAt(i);
            if (category.equals(((TextView) ((ViewGroup) line.getChildAt(0)).getChildAt(1)).getText().toString())) {
                if (income != null) {
                    ((TextView) line.getChildAt(1)).setText(income);
                }
                if (expense != null) {
                    ((TextView) line.getChildAt(2)).setText(expense);
                }
                // Idles after typing so the form's text watchers have run before the next line or
                // the save.
                TestHost.idle();
                return;
            }
        }
        // Fails when no line on the form shows the category.
        throw new AssertionError("no line " + category);
    }

    /** The list's row popup "Budget progress" on the last budget; returns the progress rows. */
    private static List<String> openProgress(MainActivity activity) {
        RecyclerView list = Steps.page(activity).findViewById(R.id.item_list);
        // Opens the popup of the last visible list row, then calls its listener directly with the
        // budget-progress item instead of clicking it.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popup_budget_progress));
        TestHost.idle();
        // The popup action must have replaced the list with the progress page before its rows are
        // read.
        assertTrue(TestHost.shownPage(activity) instanceof BudgetProgressFragment);
        return Steps.rows((ViewGroup) Steps.page(activity).findViewById(R.id.content));
    }
}
