/*
 * Shared user actions for the tests in this package. Each action works on real views, and where it
 * can post work it then calls TestHost.idle so the main looper runs before the caller asserts.
 * start resets the static database handle, skips the wizard and starts MainActivity. page returns
 * the root view of the fragment TestHost reports as shown, and the form helpers search that view
 * by id. enterMoney combines choose, type, pick and save to record a money document through the
 * FAB's money button.
 */
package com.beldetec.money.task;

import static com.beldetec.money.TestHost.texts;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.SelectBox;

/** What a user does on the forms of this area: type, pick, choose, save. */
final class Steps {

    /**
     * Only static helpers: the class is never instantiated.
     */
    private Steps() {
    }

    /** The app started on a fresh install past the wizard (the database handle is static: released first). */
    static MainActivity start() {
        // The database handle is closed before the start, so a handle left by an earlier test in
        // the same JVM is not reused.
        com.beldetec.money.HandyApplication.closeDatabase();
        TestHost.skipWizard();
        return TestHost.start().get();
    }

    /** A tap on the form tab at index (the tabs under the toolbar). */
    static void tab(MainActivity activity, int index) {
        ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        TestHost.idle();
    }

    static View page(MainActivity activity) {
        // This always returns the currently shown page's view, so callers must fetch it again
        // after navigating instead of keeping an old one.
        return TestHost.shownPage(activity).getView();
    }

    /**
     * No idle follows here; callers idle or save afterwards.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Types a name into a select box and taps it: a new name is confirmed as a new entry. */
    static void pick(MainActivity activity, View root, int id, String name) {
        TestHost.pick(activity, (SelectBox) root.findViewById(id), name);
    }

    /** Chooses the spinner entry shown as label. */
    static void choose(View root, int id, String label) {
        Spinner spinner = root.findViewById(id);
        // Compares each adapter item's toString with the label; the first exact match is selected,
        // and idle lets the selection listeners run before returning.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static void save(MainActivity activity) {
        // Clicks the options menu item as if it were tapped in the toolbar.
        shadowOf(activity).clickMenuItem(R.id.save);
        TestHost.idle();
    }

    static void add(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
    }

    /** The expense form of the FAB menu: amount, account, currency, category. */
    static void enterExpense(MainActivity activity, String amount, String category) {
        enterMoney(activity, "Expense", amount, category, 0);
    }

    /** The money form of the FAB menu; a date of 0 keeps the form's own (now). */
    static void enterMoney(MainActivity activity, String direction, String amount, String category, long date) {
        // The FAB menu's money button opens the money form as the shown page.
        activity.findViewById(R.id.money_btn_vertical).performClick();
        TestHost.idle();
        View form = page(activity);
        // Any date of 0 or below leaves the form's own date in place.
        if (date > 0) {
            ((com.beldetec.money.widget.DateTimeBox) form.findViewById(R.id.doc_date)).setTimeAndRefresh(date);
        }
        choose(form, R.id.direction, direction);
        type(form, R.id.amount, amount);
        pick(activity, form, R.id.account, "Cash");
        pick(activity, form, R.id.currency, "USD");
        pick(activity, form, R.id.category, category);
        save(activity);
    }

    /** The texts of the rows a list shows, in order, each row's texts joined by " | ". */
    static java.util.List<String> rows(ViewGroup list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        // A list that is not shown yields no rows even if it still has children.
        if (!list.isShown()) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // One entry per child view, in child order, so rows scrolled out of view or never laid
            // out are not counted.
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }
}
