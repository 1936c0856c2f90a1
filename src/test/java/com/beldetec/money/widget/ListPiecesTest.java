/*
 * Drives the list widgets that several pages share, under Robolectric, with touch events built by
 * hand. It covers a sliding summary panel, the fast-scroll thumb and drag-to-reorder icon of a
 * catalog list, swipe-to-delete in the notification feed, and the transaction form's FAB menu and
 * foldable split rows. startApp gives each test a freshly opened database and a new MainActivity.
 * Each test opens its page through TestHost or WidgetTestSupport, then runs frames or
 * TestHost.idle so animations and posted work finish. It then checks views and, through
 * TestHost.value, rows of tables T6 and T28.
 */
package com.beldetec.money.widget;

import static com.beldetec.money.widget.WidgetTestSupport.fab;
import static com.beldetec.money.widget.WidgetTestSupport.frames;
import static com.beldetec.money.widget.WidgetTestSupport.newTransactionForm;
import static com.beldetec.money.widget.WidgetTestSupport.touch;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.fastscroll.views.FastScrollRecyclerView;
import com.beldetec.money.widget.subaction.FabButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared pieces of the list pages: sliding panel, fast scroll, drag, FAB menu, paired rows. */
@RunWith(RobolectricTestRunner.class)
public class ListPiecesTest {

    /**
     * Set anew by startApp before every test, so no view state passes between tests.
     */
    private MainActivity activity;

    @Before
    public void startApp() {
        // The database handle is static and outlives a test in this JVM: open this test's file.
        HandyApplication.reopenDatabase();
        TestHost.skipWizard();
        activity = TestHost.start().get();
    }

    @Test
    public void journalSummaryPanelOpensAndClosesFromItsHandle() {
        // Drawer item 2 is the page whose view holds the sliding_layout panel.
        TestHost.openDrawerItem(activity, 2);
        SlidingUpPanel panel = TestHost.shownPage(activity).getView().findViewById(R.id.sliding_layout);
        // Child 1 is the sheet that slides. Collapsed, its top lies below the panel's top, so the
        // handle is hit 10 px under that top.
        View sheet = panel.getChildAt(1);
        int collapsedTop = sheet.getTop();
        assertTrue(collapsedTop > 0);

        touch(panel, 50, sheet.getTop() + 10);
        // frames runs enough drawn frames for the slide to finish before the sheet's top is read.
        frames(activity);
        assertTrue(panel.isExpanded());
        assertEquals(0, sheet.getTop());
        ImageView arrow = panel.findViewById(R.id.show_details);
        // getCreatedFromResId tells which drawable resource the arrow was last set from: the down
        // arrow while expanded, the up arrow once collapsed.
        assertEquals(R.drawable.show_details_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // Expanded, the handle lies over the list, which must not take the tap.
        touch(panel, 50, sheet.getTop() + 10);
        frames(activity);
        assertFalse(panel.isExpanded());
        // Collapsing must bring the sheet back to the exact top it had before.
        assertEquals(collapsedTop, sheet.getTop());
        assertEquals(R.drawable.show_details_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void catalogListScrollsByItsThumbAndReordersByDraggingTheIcon() {
        for (int i = 0; i < 30; i++) {
            // These 30 rows plus the 3 the fresh database already holds give the 33 counted below,
            // enough rows for the list to scroll.
            HandyApplication.getDatabase().insertRecord("T6", "Z-category " + (10 + i));
        }
        // Drawer item 1005 opens the list that shows the T6 rows.
        TestHost.openDrawerItem(activity, 1005);
        FastScrollRecyclerView list = TestHost.shownPage(activity).getView().findViewById(R.id.item_list);
        int rows = list.getAdapter().getItemCount();
        assertEquals(33, rows);

        // The thumb on the right edge, dragged to the bottom, brings the last rows in.
        long time = SystemClock.uptimeMillis();
        // 4 px from the right edge lies on the fast-scroll track. The press starts near the top,
        // where the thumb sits at position 0, and moves to the list's full height.
        float x = list.getWidth() - 4;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, list.getHeight(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, list.getHeight(), 0));
        TestHost.idle();
        // The last row, position 32, must be visible after the thumb drag.
        assertEquals(rows - 1, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        // Back to the top, so children 0 and 1 are the first two rows for the drag below.
        list.scrollToPosition(0);
        TestHost.idle();

        // Dragging the second row's icon above the first swaps them and numbers the list.
        View second = list.getChildAt(1);
        assertEquals("BankService", ((TextView) second.findViewById(R.id.item_text)).getText().toString());
        View icon = second.findViewById(R.id.item_image);
        int[] listAt = new int[2];
        int[] iconAt = new int[2];
        list.getLocationOnScreen(listAt);
        icon.getLocationOnScreen(iconAt);
        // The icon's centre in the list's own coordinates, found by subtracting the two screen
        // positions.
        float ix = iconAt[0] - listAt[0] + icon.getWidth() / 2f;
        float iy = iconAt[1] - listAt[1] + icon.getHeight() / 2f;
        // Six quarter-row steps lift the finger 1.5 rows. With equal rows from the list's top,
        // that takes it from the second row's centre to the top edge.
        int step = second.getHeight() / 4;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, ix, iy, 0));
        // No idling while the finger is down: at the top edge the drag keeps asking to scroll.
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, ix, iy - i * step, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, ix, iy - 6 * step, 0));
        frames(activity);
        // The drop writes positions from 1 into column L47 of the T6 row named in C8: BankService
        // first, Balance adjustment second.
        assertEquals("1", value("SELECT L47 FROM T6 WHERE C8 = ?", "BankService"));
        assertEquals("2", value("SELECT L47 FROM T6 WHERE C8 = ?", "Balance adjustment"));
        assertEquals("BankService", ((TextView) list.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
    }

    @Test
    public void swipingANoticeOffTheFeedDeletesIt() {
        // The menu item with id Menu.FIRST opens the NotificationDialog feed.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST);
        TestHost.idle();
        android.app.Dialog feed = WidgetTestSupport.shownDialog(activity, com.beldetec.money.dashboard.NotificationDialog.class.getName());
        RecyclerView list = feed.findViewById(R.id.item_list);
        int notices = list.getAdapter().getItemCount();
        // The T28 row count is read before the swipe, so the deletion is checked in the table as
        // well as in the list.
        String before = value("SELECT count(*) FROM T28");
        assertTrue(notices > 0);

        View first = list.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Off the row's icon (the drag handle), across to the right edge.
        float x = list.getWidth() / 3f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30 * i, MotionEvent.ACTION_MOVE, x + i * (list.getWidth() - x) / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 330, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        frames(activity);
        // One row fewer in the adapter and one row fewer in T28.
        assertEquals(notices - 1, list.getAdapter().getItemCount());
        assertEquals(Integer.parseInt(before) - 1, Integer.parseInt(value("SELECT count(*) FROM T28")));
    }

    @Test
    public void formFabMenuOpensOnLongPressAndSplitRowsFoldUnderTheirHeaders() {
        View form = newTransactionForm(activity);
        FabButton save = fab(form);
        // A long press opens the FAB's extra buttons inside the form, so findViewById finds them;
        // a second long press takes them out again.
        save.performLongClick();
        frames(activity);
        assertNotNull(form.findViewById(R.id.preliminary_save));
        assertNotNull(form.findViewById(R.id.save_and_copy));
        save.performLongClick();
        frames(activity);
        assertNull(form.findViewById(R.id.preliminary_save));

        ((CalculatorBox) form.findViewById(R.id.amount)).setText("72");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        TestHost.idle();
        RecyclerView splits = form.findViewById(R.id.transactions);
        RecyclerAdapter<?> adapter = (RecyclerAdapter<?>) splits.getAdapter();
        // Two pairs: the first line (72) folded, the new empty line open.
        assertEquals(4, adapter.getItems().size());
        assertEquals(3, adapter.getItemCount());
        // The folded first line's header shows its amount, 72.
        assertTrue(((TextView) splits.getChildAt(0).findViewById(R.id.item_header_name)).getText().toString().contains("72"));

        // Clicking a header unfolds its body (count 4); clicking again folds it (count 3).
        splits.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.isExpanded(0));
        splits.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(3, adapter.getItemCount());
        assertFalse(adapter.isExpanded(0));
    }
}
