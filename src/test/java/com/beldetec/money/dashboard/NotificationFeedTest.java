/*
 * Tests the notification feed dialog end to end: notices are counted straight from table T28,
 * found in the open feed by title, and acted on through each row's popup menu or a long press.
 * Each action is checked against the row count, the options-menu badge, preferences, the requested
 * permission or the page opened. The helpers share the activity field, and open() shows the feed
 * again whenever an action has closed it, so later lookups always find a list.
 */
package com.beldetec.money.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.migration.FaqFragment;
import com.beldetec.money.transaction.TransactionKind;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The in-app notification feed (T28). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class NotificationFeedTest {

    /**
     * Set once at the start of the test; every helper reads its menu, fragments and feed through
     * it.
     */
    private MainActivity activity;

    @Test
    public void feedListsItsNoticesAndEachActionDoesItsWork() {
        activity = AppInput.startWithWizard(true);
        AppInput in = new AppInput(activity);
        // the start lists the FAQ, the listener settings and each permission not granted
        assertEquals("Read the FAQ", title(0));
        // The badge holds the number of all rows in T28.
        assertEquals("Notifications (" + count("") + ")", badge());

        // grant: the system asks for the permission (request 818)
        String permission = label("INTERNET");
        menu(position("INTERNET"), R.id.popup_grant_permission);
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(818, shadowOf(activity).getLastRequestedPermission().requestCode);
        // don't disturb: the notice goes and the permission check leaves it out from now on
        int before = count("");
        menu(position("INTERNET"), R.id.popup_not_disturb);
        // The permission is added to the string in pref I48, and the rerun permission check writes
        // no new notice for it.
        assertTrue(BaseActivity.getDefaultPrefs().getString("I48", "").contains(permission));
        assertEquals(before - 1, count(""));
        activity.checkPermissions();
        assertEquals(0, count(" WHERE L76 = '" + permission + "'"));
        // delete
        menu(position("VIBRATE"), R.id.popup_delete);
        assertEquals(before - 2, count(""));
        // Closes the feed, so that finding the next notice has open() show it again from the menu.
        dismiss();

        // a long press on the listener notice opens its settings page, removes it and closes the feed
        rowView(position("ACTION_NOTIFICATION_LISTENER_SETTINGS")).performLongClick();
        TestHost.idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(before - 3, count(""));
        // The badge follows the count: three notices fewer than before the actions.
        assertEquals("Notifications (" + (before - 3) + ")", badge());

        // the FAQ notice's "open"
        menu(position("Read the FAQ"), R.id.popup_open_faq);
        assertTrue(TestHost.shownPage(activity) instanceof FaqFragment);
        in.dashboard();

        // a document notice (as the SMS import writes it) opens the document
        in.account("Wallet", "USD");
        in.transaction(0, "Wallet", "Others", "12.50", "USD");
        // The newest row of T14 is the transaction just saved; the notice points at it by id.
        long doc = DatabaseUtils.longForQuery(HandyApplication.getDatabase().getReadableDatabase(), "SELECT MAX(id) FROM T14", null);
        ContentValues notice = new ContentValues();
        notice.put("C25", System.currentTimeMillis());
        notice.put("L27", 1);
        notice.put("C8", "Parsed 12.50 USD");
        notice.put("L8", TransactionKind.TRANSACTION.getCode());
        notice.put("L7", doc);
        notice.put("L20", NotificationAction.NEW_EXPENSE_DOCUMENT.getValue());
        HandyApplication.getDatabase().getWritableDatabase().insert("T28", null, notice);
        in.dashboard();
        rowView(position("Parsed 12.50 USD")).performLongClick();
        TestHost.idle();
        assertTrue(TestHost.shownPage(activity) instanceof TransactionFragment);
        // The opened document is the one referenced, shown with its amount of 12.50.
        assertEquals("12.50", AppInput.text(activity, R.id.amount));

        // clear all, from the dashboard's menu
        in.dashboard();
        open();
        feed().getDialog().findViewById(R.id.clean_all).performClick();
        TestHost.idle();
        assertEquals(0, count(""));
        // With no notices left, the title carries no count in brackets.
        assertEquals("Notifications", badge());
    }

    private String badge() {
        // The menu is rebuilt first, so its title reflects the current notice count.
        activity.invalidateOptionsMenu();
        TestHost.idle();
        return shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST).getTitle().toString();
    }

    private static int count(String where) {
        return (int) DatabaseUtils.longForQuery(HandyApplication.getDatabase().getReadableDatabase(),
                "SELECT COUNT(*) FROM T28" + where, null);
    }

    /**
     * Reads the L76 value of the notice whose C8 equals the given title; for permission notices it
     * is what the grant request and not-disturb compare with.
     */
    private static String label(String title) {
        return DatabaseUtils.stringForQuery(HandyApplication.getDatabase().getReadableDatabase(),
                "SELECT L76 FROM T28 WHERE C8 = ?", new String[] {title});
    }

    private NotificationDialog feed() {
        return (NotificationDialog) activity.getSupportFragmentManager().findFragmentByTag(NotificationDialog.class.getName());
    }

    /** The options menu "Notifications", unless the feed is open already. */
    private RecyclerView open() {
        // Clicks Menu.FIRST only when the feed fragment is absent, has no dialog, or its dialog is
        // not showing, so an open feed is not toggled.
        if (feed() == null || feed().getDialog() == null || !feed().getDialog().isShowing()) {
            shadowOf(activity).clickMenuItem(Menu.FIRST);
            TestHost.idle();
        }
        return feed().getDialog().findViewById(R.id.item_list);
    }

    private void dismiss() {
        feed().dismiss();
        TestHost.idle();
    }

    private int position(String title) {
        RecyclerView list = open();
        // Scans adapter positions in order and returns the first notice with that exact title; a
        // missing one fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (title.equals(title(i))) return i;
        }
        throw new AssertionError("no notice " + title);
    }

    private String title(int position) {
        return ((NotificationHolder) holder(position)).titleView.getText().toString();
    }

    private RecyclerView.ViewHolder holder(int position) {
        RecyclerView list = open();
        // Scrolling first and idling lets the row be laid out, since
        // findViewHolderForAdapterPosition only finds rows that are bound.
        list.scrollToPosition(position);
        TestHost.idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private android.view.View rowView(int position) {
        return holder(position).itemView;
    }

    /** The row's menu icon, then the item. */
    private void menu(int position, int itemId) {
        ((NotificationHolder) holder(position)).menuView.performClick();
        // As in AppInput.cardMenu, the last popup shown is taken and its listener called directly
        // with the item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        TestHost.idle();
    }
}
