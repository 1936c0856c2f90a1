/*
 * Drives the app under Robolectric the way a user would, so tests build data only through its real
 * forms and then read what the screens show. Every entry method opens a blank form with openNew (a
 * drawer item, then the "add" menu item), fills fields with type, choose and spinner, and ends
 * with save. All of them act on whatever page TestHost reports as shown in the one activity held
 * here, and each input is followed by TestHost.idle() so the next step sees its effects. Reading
 * helpers walk view trees for card rows, snackbars, toasts and dialog fields. startWithWizard must
 * come first, as it reopens the database and yields the activity.
 */
package com.beldetec.money.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.account.AccountType;
import com.beldetec.money.dashboard.cards.DashboardCard;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.subaction.FabButton;
import org.robolectric.shadows.ShadowPopupMenu;

/** Enters catalog records and documents through the app's own forms, as a user types them. */
final class AppInput {
    /**
     * The single activity all input goes to; fields are always looked up on its currently shown
     * page.
     */
    private final MainActivity activity;

    AppInput(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Read again on every call, because opening a drawer item or saving a form replaces the shown
     * page.
     */
    private View page() {
        return TestHost.shownPage(activity).getView();
    }

    /**
     * Focuses the box first, as a user's tap would, then sets the whole text at once rather than
     * typing it key by key.
     */
    void type(int id, String text) {
        EditText box = page().findViewById(id);
        box.requestFocus();
        box.setText(text);
        TestHost.idle();
    }

    /** Types into a select box and taps the first suggestion. */
    void choose(int id, String text) {
        SelectBox box = page().findViewById(id);
        box.requestFocus();
        box.setText(text);
        TestHost.idle();
        // The listener is called directly with position 0 and no parent or view, so the typed text
        // must leave the wanted entry first among the suggestions.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestHost.idle();
    }

    /**
     * The position is an index into the spinner's data, e.g. 0 or 1 for the transaction direction.
     */
    void spinner(int id, int position) {
        ((SpinnerBox) page().findViewById(id)).setSelection(position);
        TestHost.idle();
    }

    /**
     * Static so a test can read a field of the shown page without an AppInput, e.g. the amount of
     * a document opened from a notice.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) TestHost.shownPage(activity).getView().findViewById(id)).getText().toString();
    }

    /** Taps the form's save button (the FAB). */
    void save() {
        // Forms without a view of id save fall back to the first FabButton among the page root's
        // direct children; with neither, performClick is called on null.
        View save = page().findViewById(R.id.save);
        (save != null ? save : findFab((ViewGroup) page())).performClick();
        TestHost.idle();
    }

    /**
     * Checks direct children only, not deeper levels, and returns the first FabButton found.
     */
    private static View findFab(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof FabButton) return group.getChildAt(i);
        }
        return null;
    }

    /**
     * The database handle is static and outlives a test in the JVM: reopened here, it is the
     * file of this test's fresh install.
     */
    static void freshDatabase() {
        HandyApplication.reopenDatabase();
    }

    /**
     * The first-run wizard from the greeting to the end: the suggested currency (USD here), then
     * "next" on each page; expert mode turns every dashboard card on.
     */
    static MainActivity startWithWizard(boolean expert) {
        // The database is reopened before the activity starts, so the wizard runs against an empty
        // install.
        freshDatabase();
        MainActivity activity = TestHost.start().get();
        // Seven presses of "next" take the wizard from greeting to end; on each page the currency
        // proposal is applied only while visible, and expert mode is picked only on the page that
        // holds its radio button.
        for (int step = 0; step < 7; step++) {
            View page = TestHost.shownPage(activity).getView();
            View apply = page.findViewById(R.id.currency_proposal_apply);
            if (apply != null && apply.getVisibility() == View.VISIBLE) {
                apply.performClick();
            }
            View mode = page.findViewById(R.id.radio_expert);
            if (mode != null && expert) {
                mode.performClick();
            }
            page.findViewById(R.id.next_page).performClick();
            TestHost.idle();
        }
        return activity;
    }

    /** Drawer item, then the options menu "add". */
    void openNew(int drawerItem) {
        // The drawer item opens the list page, whose options menu carries the "add" item that
        // opens the blank form.
        TestHost.openDrawerItem(activity, drawerItem);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
    }

    void currency(String name, String code) {
        // Other forms choose this currency by its name, e.g. "Euro" entered with code "EUR".
        openNew(1003);
        type(R.id.name, name);
        type(R.id.literal_code, code);
        save();
    }

    void account(String name, String currency) {
        openNew(1004);
        type(R.id.name, name);
        // The currency is picked by typed name with the first suggestion taken, so the name must
        // single out one currency.
        choose(R.id.currency, currency);
        save();
    }

    void party(String name) {
        openNew(1007);
        type(R.id.name, name);
        save();
    }

    /** Another database in the database list (T27), under the file name the form proposes. */
    void database(String name, String backup) {
        openNew(1104);
        type(R.id.name, name);
        type(R.id.backup, backup);
        save();
    }

    /** The options menu "quick actions": the bottom sheet over the dashboard. */
    BottomSheetMenu quickActions() {
        // The quick-actions item sits right after Menu.FIRST; the sheet is found by its class name
        // as tag and is null if it did not open.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
        TestHost.idle();
        return (BottomSheetMenu) activity.getSupportFragmentManager().findFragmentByTag(BottomSheetMenu.class.getName());
    }

    /** Whether a snackbar on screen shows the text. */
    boolean snackbarShows(String text) {
        // Searches every TextView in the window for an exact match, so text shown elsewhere on the
        // page also counts.
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** Swipes the snackbar away, as the user does. */
    void dismissSnackbar() {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar_text view sits two levels inside the snackbar; that level is removed from
        // its own parent. With no snackbar shown, nothing is removed.
        if (text != null) {
            ((ViewGroup) text.getParent().getParent().getParent()).removeView((View) text.getParent().getParent());
        }
        TestHost.idle();
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null when no toast has been shown; otherwise the texts of the toast's view joined with
        // no separator.
        return toast == null ? null : texts(toast.getView());
    }

    /**
     * A TextView gives its own text; a ViewGroup gives its children's texts depth-first in child
     * order; any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static boolean findText(View view, String text) {
        // Only an exact, whole-text match counts, and the search stops at the first hit,
        // depth-first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    void deal(String account, String party, String amount) {
        // A deal records an amount with a party; in DashboardTest a 30 deal from Wallet lowers its
        // balance and shows as a debt to the user.
        openNew(13);
        choose(R.id.account, account);
        choose(R.id.party, party);
        type(R.id.amount, amount);
        save();
    }

    /** date null: the form's own proposal (tomorrow morning). */
    void task(String name, Long date) {
        openNew(19);
        // The date is set before the name is typed; null keeps the form's own proposed date.
        if (date != null) ((DateTimeBox) page().findViewById(R.id.doc_date)).onDateSelected(date);
        type(R.id.name, name);
        save();
    }

    /** A savings goal: an account of the goal type with its target and what is saved so far. */
    void goal(String name, String currency, String target, String saved) {
        // The goal uses the same form as account, opened from the same drawer item, with the type
        // spinner switched to the goal type.
        openNew(1004);
        type(R.id.name, name);
        SpinnerBox type = page().findViewById(R.id.type);
        // The spinner's entry whose key equals the CurrentUser code is selected; the loop does not
        // stop, so the last matching entry wins.
        for (int i = 0; i < type.getData().size(); i++) {
            if (AccountType.CurrentUser.getCode().equals(type.getData().get(i).getKey())) type.setSelection(i);
        }
        // Lets the form react to the new type before the currency and the two amounts are entered.
        TestHost.idle();
        choose(R.id.currency, currency);
        type(R.id.goal_amount, target);
        type(R.id.balance, saved);
        save();
    }

    void quote(String name, String text, String author) {
        openNew(1106);
        type(R.id.name, name);
        type(R.id.comment, text);
        type(R.id.author, author);
        save();
    }

    void budget(String total) {
        openNew(18);
        // Only the total is entered; the budget keeps the form's other defaults, and its card
        // title starts with "New budget document".
        type(R.id.total_amount, total);
        save();
    }

    /** The dashboard (drawer item 1), pulled down to reload its cards. */
    DashboardFragment dashboard() {
        // Drawer item 1 shows the dashboard; the cast fails if another page is shown afterwards.
        TestHost.openDrawerItem(activity, 1);
        DashboardFragment dashboard = (DashboardFragment) TestHost.shownPage(activity);
        SwipeRefreshLayout pull = dashboard.getView().findViewById(R.id.swipe_refresh_layout);
        try {
            // The refresh listener is read from SwipeRefreshLayout's private field and called
            // directly, as a completed pull-down would; a missing or inaccessible field fails the
            // test as an AssertionError.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestHost.idle();
        return dashboard;
    }

    /** The card of that type on the dashboard shown, or null. */
    DashboardCard card(Class<? extends DashboardCard> type) {
        // The first card in adapter order that is an instance of the type, subclasses included.
        for (DashboardCard card : ((DashboardFragment) TestHost.shownPage(activity)).adapter.getItems()) {
            if (type.isInstance(card)) return card;
        }
        return null;
    }

    View cardView(Class<? extends DashboardCard> type) {
        DashboardFragment dashboard = (DashboardFragment) TestHost.shownPage(activity);
        // The holder is looked up without scrolling, so the card must already be bound on screen;
        // an absent card gives index -1 and no holder.
        int position = dashboard.adapter.getItems().indexOf(card(type));
        return dashboard.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the card shows: its quote and author, then its rows as "title: value", joined by "; ". */
    String cardText(Class<? extends DashboardCard> type) {
        View card = cardView(type);
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.quote, R.id.author}) {
            TextView view = card.findViewById(id);
            // Quote and author come first, e.g. "Time is money; Franklin" for the quote card.
            if (view.getVisibility() == View.VISIBLE) text.append(text.length() > 0 ? "; " : "").append(view.getText());
        }
        ViewGroup rows = card.findViewById(R.id.visible_box);
        // Each visible row adds child 0's text and, when child 1 is visible, ": " plus its text,
        // e.g. "Total income: 100.00 USD, 40.00 Euro; Total expense: 42.50 USD"; hidden rows and a
        // hidden row box add nothing.
        for (int i = 0; rows.getVisibility() == View.VISIBLE && i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (row.getVisibility() != View.VISIBLE) continue;
            text.append(text.length() > 0 ? "; " : "").append(((TextView) row.getChildAt(0)).getText());
            if (row.getChildAt(1).getVisibility() == View.VISIBLE) text.append(": ").append(((TextView) row.getChildAt(1)).getText());
        }
        return text.toString();
    }

    /** Taps the card's menu icon and picks the item (also inside a submenu). */
    void cardMenu(Class<? extends DashboardCard> type, int itemId) {
        cardView(type).findViewById(R.id.menu_icon).performClick();
        // The popup opened by the menu icon is taken from Robolectric's record of the last popup,
        // and its listener is called directly with the item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        TestHost.idle();
    }

    Dialog dialog(String tag) {
        // The dialog classes in these tests are shown under their class name as tag; the
        // fragment's dialog is returned.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    View dialogView(String tag, int id) {
        return dialog(tag).findViewById(id);
    }

    void chooseInDialog(String tag, int id, String text) {
        // Same steps as choose, but on a select box inside the tagged dialog instead of the shown
        // page.
        SelectBox box = (SelectBox) dialogView(tag, id);
        box.requestFocus();
        box.setText(text);
        TestHost.idle();
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestHost.idle();
    }

    void dialogButton(String tag, int which) {
        ((AlertDialog) dialog(tag)).getButton(which).performClick();
        TestHost.idle();
    }

    /** direction: position in the direction spinner (0 expense, as the form opens); date null: now. */
    void transaction(int direction, String account, String category, String amount, String currency, Long date) {
        // Order of steps: the date is set first, then direction, account, optional category,
        // amount and optional currency; a null category or currency keeps what the form puts
        // there.
        openNew(14);
        if (date != null) ((DateTimeBox) page().findViewById(R.id.doc_date)).onDateSelected(date);
        spinner(R.id.direction, direction);
        choose(R.id.account, account);
        if (category != null) choose(R.id.category, category);
        type(R.id.amount, amount);
        if (currency != null) choose(R.id.currency, currency);
        save();
    }

    void transaction(int direction, String account, String category, String amount, String currency) {
        // Passes a null date, so the document keeps the form's current time.
        transaction(direction, account, category, amount, currency, null);
    }
}
