/*
 * Drives the app in Robolectric tests through its real views, the way a user would. start() runs
 * the first-run wizard and wraps the resulting MainActivity. Every other helper finds its view on
 * the page shown() reports, acts on it, then lets TestHost.idle() run the queued main-thread work.
 * Because lookups always go through shown(), a helper that navigates must idle before the next
 * helper looks for a view, or it would search the previous page. Row helpers lay the RecyclerView
 * out themselves so every row is bound before it is read or clicked; dialog and popup helpers
 * reach the newest dialog fragment or popup menu instead.
 */
package com.beldetec.money.catalog;

import static com.beldetec.money.TestHost.value;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SelectionDialog;
import com.beldetec.money.widget.SpinnerBox;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drives the catalog pages as a user does: drawer, menu, typing, rows and their popup menus. */
final class CatalogUi {
    /**
     * The activity every lookup and menu click goes through; when a database switch restarts the
     * app, DatabaseTest builds a new CatalogUi rather than changing this field.
     */
    final MainActivity activity;

    CatalogUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A fresh install through the first-run wizard: the locale's currency (USD) proposed and
     * taken as the base currency, no account yet, expert mode.
     */
    static CatalogUi start() {
        // Runs before the activity is built, so the wizard and everything after it work against
        // the database as reopened here.
        HandyApplication.reopenDatabase();
        CatalogUi ui = new CatalogUi(TestHost.start().get());
        // The taps follow the wizard's page order. Each one idles, so the next page's button
        // exists before it is looked up; if a page lacks that id, tap() throws a
        // NullPointerException.
        ui.tap(R.id.next_page);                 // greeting
        ui.tap(R.id.currency_proposal_apply);   // currency
        ui.tap(R.id.next_page);
        ui.tap(R.id.next_page);                 // rates
        ui.tap(R.id.next_page);                 // categories
        ui.tap(R.id.next_page);                 // balances
        ui.tap(R.id.radio_expert);
        ui.tap(R.id.next_page);                 // modes: expert, all catalogs in the drawer
        ui.tap(R.id.next_page);                 // final
        // Ending anywhere but the dashboard fails here, so a change in the wizard's pages shows up
        // at once instead of in a later lookup.
        if (!(ui.shown() instanceof DashboardFragment)) {
            throw new AssertionError("wizard ended on " + ui.shown());
        }
        return ui;
    }

    /**
     * Idling after the click lets fragment transactions and posted work finish, so shown() already
     * reports the page the click leads to.
     */
    void tap(int id) {
        page().findViewById(id).performClick();
        TestHost.idle();
    }

    /** The list menu "download", then waits for the worker to store what it fetched. */
    void download() throws InterruptedException {
        // Read before the click so awaitRates can tell the new download's mark from an older one;
        // reading it afterwards could miss a worker that already finished.
        long before = BaseActivity.getDefaultPrefs().getLong("S88", 0L);
        menu(R.id.download);
        awaitRates(before);
    }

    /** Waits for a rate download's worker: S88 moves on from before, then the rest is stored. */
    static void awaitRates(long before) throws InterruptedException {
        // Polls at most 100 times 50 ms, about five seconds, for S88 to change. On timeout the
        // loop ends quietly and leaves the failure to the caller's assertions.
        for (int i = 0; i < 100 && BaseActivity.getDefaultPrefs().getLong("S88", 0L) == before; i++) {
            Thread.sleep(50);
            TestHost.idle();
        }
        // S88 changing does not mean the whole download is stored, so a further fixed 1.1 s wait
        // follows before the last idle.
        Thread.sleep(1100);
        TestHost.idle();
    }

    /** The rates the history list shows, oldest first. */
    List<String> rateRows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = page().findViewById(R.id.item_list);
        // Measured and laid out on a tall area so the RecyclerView binds every row at once, not
        // only those a default-sized list would show; rows() does the same with 20000.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.rate_text)).getText().toString());
        }
        return rows;
    }

    /** The page on screen: a page shown again is un-hidden, not re-added, so take the visible one. */
    Fragment shown() {
        // Fragments appear in the order they were added, so walking from the end finds the newest
        // candidate first.
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            // Only fragments in R.id.container count, which leaves out dialogs and bottom sheets.
            // Hidden ones are skipped because a page returned to is un-hidden rather than
            // re-added.
            if (f.getId() == R.id.container && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        // With no page at all this is null, and page() then throws a NullPointerException.
        return null;
    }

    View page() {
        return shown().getView();
    }

    void open(int drawerItem) {
        TestHost.openDrawerItem(activity, drawerItem);
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        TestHost.idle();
    }

    void type(int id, String text) {
        EditText box = page().findViewById(id);
        // Focuses the box first, as a user does before typing. setText then replaces the whole
        // content rather than appending to it.
        box.requestFocus();
        box.setText(text);
        TestHost.idle();
    }

    /**
     * Sets the box directly without idling, so any work the change posts runs only when the next
     * helper idles.
     */
    void check(int id, boolean on) {
        ((CheckBox) page().findViewById(id)).setChecked(on);
    }

    /** Types the start of a name into a select box and taps the suggestion that begins with it. */
    void choose(int id, String name) {
        SelectBox box = page().findViewById(id);
        box.requestFocus();
        // Setting the text starts the adapter's filtering; the idle lets the filtered suggestions
        // reach the adapter before they are searched.
        box.setText(name);
        TestHost.idle();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            // Prefix match on the item's toString, and the first hit wins: with suggestions Wallet
            // and Walnut, "Wal" takes whichever the adapter lists first.
            if (box.getAdapter().getItem(i).toString().startsWith(name)) {
                // Selecting and then completing stands in for tapping the suggestion in the
                // dropdown, so the box's completion handling runs as it would for a user.
                box.setListSelection(i);
                box.performCompletion();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no suggestion " + name);
    }

    /** Picks the entry with that label in a spinner box. */
    void spinner(int id, String label) {
        SpinnerBox box = page().findViewById(id);
        for (int i = 0; i < box.getCount(); i++) {
            // Unlike choose(), the label must equal the entry's toString exactly.
            if (label.equals(box.getItemAtPosition(i).toString())) {
                box.setSelection(i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the spinner");
    }

    String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /** The form's round save button. */
    void fab() {
        View save = page().findViewById(R.id.save);
        // A page without a view R.id.save must keep its round button as the last child of its root
        // view; the cast fails if that root is not a ViewGroup.
        if (save == null) {
            save = ((ViewGroup) page()).getChildAt(((ViewGroup) page()).getChildCount() - 1);
        }
        save.performClick();
        TestHost.idle();
    }

    void save() {
        // Unlike fab(), this goes through the options menu item R.id.save.
        menu(R.id.save);
    }

    /** The titles the list shows, with their detail line after " | ". */
    List<String> rows() {
        return rows((RecyclerView) page().findViewById(R.id.item_list));
    }

    List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView details = row.findViewById(R.id.item_details);
            // Only children that have an item_details view count as rows; other children are left
            // out.
            if (details != null) {
                // An empty detail line adds nothing, so a row reads just "USD" rather than "USD |
                // "; a filled one gives, for example, "Euro | Code EUR. Rate 1.08".
                rows.add(((TextView) row.findViewById(R.id.item_text)).getText()
                        + (details.length() > 0 ? " | " + details.getText() : ""));
            }
        }
        return rows;
    }

    View row(String title) {
        RecyclerView list = page().findViewById(R.id.item_list);
        // Called only for its layout side effect, so the children searched below are all bound.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                return row;
            }
        }
        // The message lists the rows actually shown, which lays the list out once more.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** The drawable resource of the row's icon. */
    int icon(String title) {
        ImageView image = row(title).findViewById(R.id.item_image);
        // Robolectric's drawable shadow reports the resource id the drawable was loaded from, so
        // tests compare against R.drawable ids instead of pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The number of records under the row, as its counter shows. */
    String count(String title) {
        return ((TextView) row(title).findViewById(R.id.sub_qty)).getText().toString();
    }

    /** Menu "trash": shows the recycle bin (the first time, a hint dialog is confirmed). */
    void trash() {
        menu(R.id.trash);
        // Each dialog fragment still present after the menu click gets one confirm(), which always
        // taps the newest dialog. With no hint dialog, nothing is confirmed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                confirm();
            }
        }
    }

    /** The recycle bin's "clean" button. */
    void clean() {
        page().findViewById(R.id.clean_recycle_bin).performClick();
        TestHost.idle();
    }

    void tap(String title) {
        row(title).performClick();
        TestHost.idle();
    }

    /** The entries of the row's popup menu. */
    List<String> popupEntries(String title) {
        row(title).findViewById(R.id.menu_icon).performClick();
        // Robolectric keeps the last popup menu shown, which is the one this click opened.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        // Dismissed so the row's popup is not left open for the next helper.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        return entries;
    }

    /** Opens the row's popup menu and picks the entry with that title. */
    void popup(String title, int entryTitle) {
        row(title).findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Entries are matched by their displayed text, so the string resource is first resolved
        // through the activity.
        String wanted = activity.getString(entryTitle);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (wanted.equals(item.getTitle().toString())) {
                // The shadow hands back the popup's listener, which is called directly with the
                // matching item instead of clicking a view.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + wanted);
    }

    /** Long-presses a record in the selection dialog shown (chooses it, a folder too). */
    void pickInDialog(String title) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectionDialog) {
                // Only the first SelectionDialog found is searched; rows(list) lays its list out
                // before the children are read.
                RecyclerView list = ((SelectionDialog) f).dialogView.findViewById(R.id.item_list);
                rows(list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (title.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                        row.performLongClick();
                        TestHost.idle();
                        return;
                    }
                }
                throw new AssertionError("no " + title + " in " + rows(list));
            }
        }
        throw new AssertionError("no selection dialog");
    }

    /** Taps the positive button of the dialog shown last. */
    void confirm() {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // Searched from the end, so with several dialogs open the newest one is confirmed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof DialogFragment) {
                // The dialog must be an AlertDialog; any other Dialog type fails this cast.
                AlertDialog dialog = (AlertDialog) ((DialogFragment) all.get(i)).getDialog();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** The text of the snackbar shown last. */
    String snackbar() {
        // The search starts at the window's decor view because the snackbar need not sit inside
        // the page's own view.
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Searches the whole tree depth-first, and a later match overwrites an earlier one. The result
     * is therefore the last view with that id in tree order, which is how snackbar() gets the one
     * shown last; it is null when there is none.
     */
    private static TextView find(View view, int id) {
        TextView found = null;
        if (view.getId() == id) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView inner = find(((ViewGroup) view).getChildAt(i), id);
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** The texts shown on the page, in view order. */
    List<String> texts() {
        return TestHost.shownTexts(page());
    }

    static long id(String table, String name) {
        // Only the name is bound as an argument; the table is part of the SQL text, so it must be
        // one with a C8 column, such as T4. The value returned is parsed with Long.parseLong.
        return Long.parseLong(value("SELECT id FROM " + table + " WHERE C8 = ?", name));
    }
}
