/*
 * Lets the report tests act as a user would. It restarts the app on a fresh database, goes through
 * or skips the first-run wizard, and fills the money, debt, purchase, planned-expense, rate and
 * subcategory forms. It then reads the reports back as text. Form helpers open a page from the
 * drawer or a menu, set fields through the app's own widgets and save through the menu.
 * TestHost.idle() runs after each action so queued work finishes before the next step reads the
 * screen. Reading helpers flatten table rows into pipe-joined strings and chart data into
 * label=value lists, which the tests compare to literals.
 */
package com.beldetec.money.report;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowPopupMenu;
import java.util.Calendar;
import java.util.List;

/** Drives the document forms and the report screens as a user does, for the report tests. */
final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /**
     * The app's statics outlive a test in the same JVM: the database a previous test opened is
     * released first, so this test's file (a fresh install) is opened.
     */
    static MainActivity startApp() {
        HandyApplication.closeDatabase();
        TestHost.skipWizard();
        return TestHost.start().get();
    }

    /**
     * A fresh install taken through the first-run wizard: the proposed currency (USD) is the base,
     * no account yet, expert mode (every report in the drawer).
     */
    static MainActivity startThroughWizard() {
        HandyApplication.closeDatabase();
        MainActivity activity = TestHost.start().get();
        // The clicks follow the wizard's pages in order. Each click is followed by idle(), so the
        // next page is showing before its button is looked up.
        for (int id : new int[] {R.id.next_page, R.id.currency_proposal_apply, R.id.next_page, R.id.next_page,
                R.id.next_page, R.id.next_page, R.id.radio_expert, R.id.next_page, R.id.next_page}) {
            page(activity).getView().findViewById(id).performClick();
            TestHost.idle();
        }
        return activity;
    }

    /**
     * Returns noon on the given date in the default time zone, with months counted from 1. clear()
     * first zeroes every field, milliseconds included, so day(2025, 4, 1) is exactly 12:00:00.000
     * on 1 April.
     */
    static long day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** Opens a new document form from the dashboard's floating menu. */
    static View openForm(MainActivity activity, int fabId) {
        // The dashboard is reached first because the form buttons live on it; the page shown after
        // idle() is the new form.
        TestHost.openDrawerItem(activity, 1);
        activity.findViewById(fabId).performClick();
        TestHost.idle();
        return TestHost.shownPage(activity).getView();
    }

    /** Types a name into a select box and takes the suggestion, or saves the name as a new entry. */
    static void pick(MainActivity activity, View view, String name) {
        SelectBox box = (SelectBox) view;
        box.requestFocus();
        box.setText(name);
        TestHost.idle();
        // If typing didn't open the suggestion list but the adapter has entries, the drop-down is
        // opened by hand.
        if (!box.isPopupShowing() && box.getAdapter() != null && box.getAdapter().getCount() > 0) {
            box.showDropDown();
        }
        if (box.isPopupShowing()) {
            // The first suggestion is taken, as a tap on it would do.
            box.setListSelection(0);
            box.performCompletion();
        } else {
            // With no suggestion, a tap near the box's top-left corner opens its dialog, tagged
            // with SelectBox's class name. That dialog's positive button saves the typed name as a
            // new entry.
            long t = SystemClock.uptimeMillis();
            box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 5, 0));
            TestHost.idle();
            clickDialog(activity, SelectBox.class.getName(), AlertDialog.BUTTON_POSITIVE);
        }
        TestHost.idle();
    }

    /**
     * Presses a button of the shown alert dialog in the fragment with this tag. Nothing happens
     * when no such fragment exists or its dialog isn't showing.
     */
    static void clickDialog(MainActivity activity, String tag, int button) {
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (d != null && d.getDialog() != null && d.getDialog().isShowing()) {
            ((AlertDialog) d.getDialog()).getButton(button).performClick();
            TestHost.idle();
        }
    }

    /** Picks the spinner entry with this code, as a tap on it does. */
    static void choose(View view, String code) {
        SpinnerBox box = (SpinnerBox) view;
        // Entries are matched by key, not by the text shown. A missing code fails the test with an
        // AssertionError naming it.
        for (int i = 0; i < box.getData().size(); i++) {
            if (code.equals(box.getData().get(i).getKey())) {
                box.setSelection(i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + code);
    }

    /** The date picker's answer. */
    static void date(View view, long millis) {
        ((DateTimeBox) view).onDateSelected(millis);
    }

    /**
     * Saves the shown form through the activity's save menu item.
     */
    static void save(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.save);
        TestHost.idle();
    }

    /** An income/expense document through the dashboard's money button. */
    static void money(MainActivity activity, String direction, String amount, String account, String currency,
            String category, long when) {
        View form = openForm(activity, R.id.money_btn_vertical);
        date(form.findViewById(R.id.doc_date), when);
        choose(form.findViewById(R.id.direction), direction);
        pick(activity, form.findViewById(R.id.account), account);
        pick(activity, form.findViewById(R.id.category), category);
        ((TextView) form.findViewById(R.id.amount)).setText(amount);
        pick(activity, form.findViewById(R.id.currency), currency);
        save(activity);
    }

    /** A debt document through the dashboard's deal button. */
    static void deal(MainActivity activity, String direction, String amount, String account, String currency,
            String party, long when) {
        View form = openForm(activity, R.id.deal_btn_vertical);
        date(form.findViewById(R.id.doc_date), when);
        choose(form.findViewById(R.id.direction), direction);
        pick(activity, form.findViewById(R.id.party), party);
        pick(activity, form.findViewById(R.id.account), account);
        ((TextView) form.findViewById(R.id.amount)).setText(amount);
        pick(activity, form.findViewById(R.id.currency), currency);
        save(activity);
    }

    /**
     * A purchase through the dashboard's purchase button; lines are goods, quantity, price. The
     * first line fills the row the form opens with, each next one is added with the row's plus.
     */
    static void purchase(MainActivity activity, String account, long when, String... lines) {
        View form = openForm(activity, R.id.purchase_btn_vertical);
        date(form.findViewById(R.id.doc_date), when);
        pick(activity, form.findViewById(R.id.account), account);
        RecyclerView rows = form.findViewById(R.id.transactions);
        // Lines must come in triples of goods, quantity and price; a trailing partial triple ends
        // in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < lines.length; i += 3) {
            if (i > 0) {
                // The plus sits on the current last row, and the row it adds becomes the one
                // openRow returns next.
                openRow(rows).findViewById(R.id.add_new_row_icon).performClick();
                TestHost.idle();
            }
            View row = openRow(rows);
            pick(activity, row.findViewById(R.id.goods), lines[i]);
            ((TextView) row.findViewById(R.id.qty)).setText(lines[i + 1]);
            ((TextView) row.findViewById(R.id.price)).setText(lines[i + 2]);
            TestHost.idle();
        }
        save(activity);
    }

    /**
     * Returns the lowest row that has a goods field, searching from the bottom so the newest row
     * wins. Children without that field are passed over, and a list with no such row fails the
     * test.
     */
    private static View openRow(RecyclerView rows) {
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            if (rows.getChildAt(i).findViewById(R.id.goods) != null) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no open row");
    }

    /** An active planned expense repeated monthly, its first date a month after from (drawer 17, add). */
    static void monthlyExpense(MainActivity activity, String title, String amount, String account, String category,
            long from) {
        // Drawer item 17's add menu opens the planned document form. Direction is fixed to B and
        // repetition to M, and the click on active changes that field from its initial state.
        TestHost.openDrawerItem(activity, 17);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        View form = page(activity).getView();
        date(form.findViewById(R.id.doc_date), from);
        ((TextView) form.findViewById(R.id.title)).setText(title);
        choose(form.findViewById(R.id.direction), "B");
        pick(activity, form.findViewById(R.id.category), category);
        pick(activity, form.findViewById(R.id.account), account);
        ((TextView) form.findViewById(R.id.amount)).setText(amount);
        choose(form.findViewById(R.id.repetition), "M");
        form.findViewById(R.id.active).performClick();
        save(activity);
    }

    /** A rate of the currency from this date on, through its rate history (currency list, "rates", add). */
    static void rate(MainActivity activity, String currency, long from, String rate) {
        // Drawer item 1003 is the currency list. The path holds only the currency, so its row is
        // looked up at the top level.
        rowMenu(activity, 1003, R.id.popup_rates, currency);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        View dialog = dialogView(activity, com.beldetec.money.currency.CurrencyRateDialog.class);
        date(dialog.findViewById(R.id.date), from);
        ((TextView) dialog.findViewById(R.id.rate)).setText(rate);
        pressOk(activity, com.beldetec.money.currency.CurrencyRateDialog.class);
    }

    /**
     * Depth-first search for the first shown view of the type, the root included; returns null
     * when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** The texts of a table's rows, cells joined by "|" (an empty cell stays empty). */
    static List<String> rows(View table) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = (ViewGroup) table;
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            collect(group.getChildAt(i), cells);
            String row = String.join("|", cells);
            // A row whose cells are all empty is dropped, for example two blank cells joined to
            // "|". A blank cell inside a kept row stays as an empty field, as in "4.60||4.60".
            if (row.replace("|", "").length() > 0) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Gathers TextView texts in child order through nested groups, turning non-breaking spaces
     * into spaces and trimming. Other leaf views add no cell.
     */
    private static void collect(View view, List<String> cells) {
        if (view instanceof TextView) {
            cells.add(((TextView) view).getText().toString().replace('\u00a0', ' ').trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    /** The chart's figures: "label: x=y, ..." per data set. */
    static List<String> chart(Chart<?> chart) {
        // With no data the list is empty. Pie entries print their label and other entries their x
        // value. A pie set with an empty label therefore reads ": Meat=50.0", and a line set reads
        // "Milk: 0.0=4.6 1.0=0.0".
        List<String> sets = new ArrayList<>();
        ChartData<?> data = chart.getData();
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            StringBuilder s = new StringBuilder(String.valueOf(data.getDataSetByIndex(i).getLabel())).append(":");
            for (int j = 0; j < data.getDataSetByIndex(i).getEntryCount(); j++) {
                Entry e = data.getDataSetByIndex(i).getEntryForIndex(j);
                s.append(" ").append(e instanceof PieEntry ? ((PieEntry) e).getLabel() : String.valueOf(e.getX()))
                        .append("=").append(e.getY());
            }
            sets.add(s.toString());
        }
        return sets;
    }

    /**
     * The fragment the activity shows now. All reading helpers go through it, so they see whatever
     * page the last action left on screen.
     */
    static Fragment page(MainActivity activity) {
        return TestHost.shownPage(activity);
    }

    /**
     * Picks an item of a catalog row's menu (drawer item listId); the path's first names are the
     * folders opened on the way, the last one is the row.
     */
    static void rowMenu(MainActivity activity, int listId, int itemId, String... path) {
        TestHost.openDrawerItem(activity, listId);
        View up;
        // While a "..." row is shown, the list is inside a folder. Clicking the view two levels
        // above that text climbs one level, until the top level shows.
        while ((up = findText(laidOut(activity), "...")) != null) {
            ((View) up.getParent().getParent()).performClick();
            TestHost.idle();
        }
        // Each earlier name in the path opens its folder the same way. The screen is laid out anew
        // before every search, so the rows of the new level exist.
        for (int i = 0; i < path.length - 1; i++) {
            ((View) findText(laidOut(activity), path[i]).getParent().getParent()).performClick();
            TestHost.idle();
        }
        // The row's menu icon opens a popup menu. The item is then chosen by calling the popup's
        // listener directly with the item for itemId.
        View text = findText(laidOut(activity), path[path.length - 1]);
        ((View) text.getParent().getParent()).findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestHost.idle();
    }

    /** A category under the last of path, through the category list's "add subitem". */
    static void subCategory(MainActivity activity, String name, String... path) {
        // Drawer item 1005 is the category list. Add subitem opens a form under the last path
        // name, which is saved through the activity's save view rather than the menu.
        rowMenu(activity, 1005, R.id.popup_add_subitem, path);
        ((TextView) page(activity).getView().findViewById(R.id.name)).setText(name);
        activity.findViewById(R.id.save).performClick();
        TestHost.idle();
    }

    /** The shown page after a layout pass, as the next frame on a device makes. */
    static View laidOut(MainActivity activity) {
        // The decor view is measured at exactly its current size and laid out, so list views
        // create their row views before findText looks for them.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        return page(activity).getView();
    }

    static View findText(View root, String text) {
        // Matches the whole trimmed text, not a part of it. The search is depth-first, the first
        // match wins, and null means no match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = findText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Opens the report's filter dialog from its menu and returns the dialog's view. */
    static View openFilter(MainActivity activity, Class<?> dialogClass) {
        shadowOf(activity).clickMenuItem(R.id.filter);
        TestHost.idle();
        return dialogView(activity, dialogClass);
    }

    /**
     * Returns the decor view of the dialog fragment tagged with the class's name. The dialog must
     * be showing, because a missing fragment or dialog ends in a NullPointerException.
     */
    static View dialogView(MainActivity activity, Class<?> dialogClass) {
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogClass.getName());
        return d.getDialog().getWindow().getDecorView();
    }

    /**
     * Confirms the dialog through its positive button, and does nothing if it isn't showing.
     */
    static void pressOk(MainActivity activity, Class<?> dialogClass) {
        clickDialog(activity, dialogClass.getName(), AlertDialog.BUTTON_POSITIVE);
    }

    /** The texts of the rows of the table with this id on the shown report. */
    static List<String> tableRows(MainActivity activity, int tableId) {
        return rows(page(activity).getView().findViewById(tableId));
    }

    /**
     * Taps the chart (drawn once, as the screen does) where the value whose description in the
     * report's details line starts with wanted sits.
     */
    static void tapChart(Chart<?> chart, TextView details, String wanted) {
        // The chart is drawn once into an off-screen bitmap of its own size, so the touches are
        // judged against a drawn chart.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // Touches sweep a grid every 6 pixels, starting at (2, 2), with down and up 10 ms apart.
        // The details line is checked after each pair, and the first tap whose selection is
        // described starting with wanted ends the sweep.
        for (int y = 2; y < chart.getHeight(); y += 6) {
            for (int x = 2; x < chart.getWidth(); x += 6) {
                long t = SystemClock.uptimeMillis();
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
                if (details.getText().toString().startsWith(wanted)) {
                    TestHost.idle();
                    return;
                }
            }
        }
        // No tap in the grid selected the value, so the test fails, naming it.
        throw new AssertionError("no value " + wanted + " on the chart");
    }

    /**
     * The first shown chart of that type on the current page, or null if there is none.
     */
    static <T extends Chart<?>> T chartOf(MainActivity activity, Class<T> type) {
        return find(page(activity).getView(), type);
    }
}
