/*
 * Drives the bottom sheet of quick actions on the dashboard in one test, first on the free tier
 * and then after buying gold, using only simulated touches and clicks. A swipe built by hand first
 * scrolls the card list, and once the list can go no further a later swipe opens the sheet. The
 * same four actions are then tried twice. On the free tier each one must stop at the
 * paid-functionality notice and leave the preferences and started activities untouched; after the
 * purchase each must change them. The checks that nothing happened must come before the purchase,
 * because the purchase alters state for the rest of the test.
 */
package com.beldetec.money.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The quick actions of the bottom sheet, behind the tier checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class QuickActionsTest {

    @Test
    public void quickActionsStopAtTheTierCheckUntilBought() {
        MainActivity activity = AppInput.startWithWizard(true);
        AppInput in = new AppInput(activity);
        in.database("Family", "Family");
        DashboardFragment dashboard = in.dashboard();
        String notice = activity.getString(R.string.paid_functionality);

        // a swipe up over the cards scrolls them; with the list at its end, it opens the sheet
        View list = dashboard.getView().findViewById(R.id.items);
        // The list must start with room to scroll down, or the first swipe would open the sheet at
        // once and the scroll step would prove nothing.
        assertTrue(list.canScrollVertically(1));
        swipeUp(dashboard.getView(), list);
        String tag = BottomSheetMenu.class.getName();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        // After one swipe the list can scroll back up, so that swipe was spent on scrolling; the
        // sheet appears only on a later swipe.
        assertTrue(list.canScrollVertically(-1));
        // At most five more swipes are tried; if none opens the sheet, the lookup below yields
        // null and the next line fails.
        for (int i = 0; i < 5 && activity.getSupportFragmentManager().findFragmentByTag(tag) == null; i++) {
            swipeUp(dashboard.getView(), list);
        }
        BottomSheetMenu swiped = (BottomSheetMenu) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(swiped.getDialog().isShowing());
        swiped.dismiss();
        TestHost.idle();

        // free tier: each action reaches its check and stops at the notice
        for (int action : new int[] {R.id.sms_image, R.id.backup_image, R.id.sync_image, 0}) {
            BottomSheetMenu sheet = in.quickActions();
            assertFalse(in.snackbarShows(notice));
            (action == 0 ? databaseIcon(sheet, "Family") : sheet.getView().findViewById(action)).performClick();
            TestHost.idle();
            assertTrue(in.snackbarShows(notice));
            in.dismissSnackbar();
        }
        // Reading with defaults 0 and 1 means these asserts also pass when the keys were never
        // written; only a write of another value fails them.
        assertEquals(0L, BaseActivity.getDefaultPrefs().getLong("B5", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1L, BaseActivity.getDefaultPrefs().getLong("S17", 1L));

        // the gold tier bought through the store: each action runs its job
        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        // The dashboard is shown again after the store so the following quick actions open from
        // it.
        in.dashboard();
        in.quickActions().getView().findViewById(R.id.sms_image).performClick();
        TestHost.idle();
        // Any positive value passes, so this proves only that the action wrote B5, not what it
        // wrote.
        assertTrue(BaseActivity.getDefaultPrefs().getLong("B5", 0) > 0);
        in.quickActions().getView().findViewById(R.id.backup_image).performClick();
        TestHost.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        in.quickActions().getView().findViewById(R.id.sync_image).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.select_google_account), in.latestToast());
        databaseIcon(in.quickActions(), "Family").performClick();
        TestHost.idle();
        assertEquals(2L, BaseActivity.getDefaultPrefs().getLong("S17", 1L));
        // The database switch shows both in the preference, now 2, and in the open database's file
        // name.
        assertEquals("HandyMoney2.db", HandyApplication.getDatabase().getDatabaseName());
    }

    /** A finger down low on the list, moved up by 600 pixels, lifted. */
    private static void swipeUp(View root, View list) {
        // The finger starts mid-width, 50 pixels above the list's bottom, and moves up six times
        // by 100 pixels, 10 ms apart, ending 600 pixels higher at 70 ms.
        int x = list.getWidth() / 2;
        int y = list.getHeight() - 50;
        long t = SystemClock.uptimeMillis();
        // Events are dispatched to the dashboard's root view, so they travel down the view tree to
        // the list as a real touch would.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 100, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x, y - 600, 0));
        // Idling runs the work the gesture posted before the caller checks scroll position or the
        // sheet.
        TestHost.idle();
    }

    /** The icon above the database's title in the sheet's grid. */
    private static View databaseIcon(BottomSheetMenu sheet, String title) {
        ViewGroup grid = sheet.getView().findViewById(R.id.bottom_sheet_grid);
        // The search starts at row 1, so cells in row 0 are never matched.
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                // Each cell holds the icon as child 0 and a TextView title as child 1; the title
                // must equal the argument exactly.
                if (title.equals(((android.widget.TextView) cell.getChildAt(1)).getText().toString())) {
                    return cell.getChildAt(0);
                }
            }
        }
        throw new AssertionError("no database " + title + " in the sheet");
    }
}
