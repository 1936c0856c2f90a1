/*
 * Robolectric tests that start MainActivity through TestHost and check what the user would see: a
 * fresh install opens the wizard and creates its tables, while a later start opens the dashboard.
 * A stored PIN keeps the app locked until the right digits are typed. Drawer items open their
 * pages, and permission notices in T28 go away once every requested permission is granted. Each
 * test writes its settings before calling TestHost.start.
 */
package com.beldetec.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;
import com.beldetec.money.calendar.CalendarHost;
import com.beldetec.money.catalog.quote.QuoteListFragment;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.debtsdynamics.DebtsDynamicsReportFragment;
import com.beldetec.money.family.DeviceListFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.moneybalance.MoneyBalanceFragment;
import com.beldetec.money.purchase.PurchaseListFragment;
import com.beldetec.money.task.TaskListFragment;
import com.beldetec.money.currency.CurrencyListFragment;
import com.beldetec.money.wizard.WizardGreetingFragment;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the PIN lock, the drawer and the permission check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnFreshInstallWithTheWizardAndAgainOnSecondRun() {
        ActivityController<MainActivity> first = TestHost.start();
        assertTrue(TestHost.shownPage(first.get()) instanceof WizardGreetingFragment);
        Cursor tables = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'T%'", null);
        // The fresh start must have created exactly 36 tables whose names begin with T, so adding
        // or dropping such a table changes this count.
        assertEquals(36, tables.getCount());
        tables.close();
        // The first activity is destroyed before the wizard is skipped, so the second start builds
        // a new activity that reads the changed setting.
        first.pause().stop().destroy();

        TestHost.skipWizard();
        ActivityController<MainActivity> second = TestHost.start();
        assertTrue(TestHost.shownPage(second.get()) instanceof DashboardFragment);
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneOpensTheApp() {
        // With a PIN stored under S7, the flipper shows child 1 while the app is locked and child
        // 0 once it is unlocked, as the asserts below check.
        BaseActivity.getDefaultPrefs().edit().putString("S7", "1234").commit();
        TestHost.skipWizard();
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        ViewFlipper flipper = activity.findViewById(R.id.password_flipper);
        assertEquals(1, flipper.getDisplayedChild());

        // 1235 differs from the stored 1234 in its last digit, so the flipper must stay on the
        // lock screen.
        typePin(activity, R.id.one, R.id.two, R.id.three, R.id.five);
        assertEquals(1, flipper.getDisplayedChild());
        // Four clean presses, one per typed digit, must leave the stars field empty before the
        // right PIN is tried.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.clean).performClick();
        }
        assertEquals("", ((EditText) activity.findViewById(R.id.stars)).getText().toString());

        typePin(activity, R.id.one, R.id.two, R.id.three, R.id.four);
        assertEquals(0, flipper.getDisplayedChild());

        // back from the background the pin is asked again, and the app is closed before a wrong
        // one is checked
        controller.pause().stop().restart().resume();
        // Pending work is run first so the lock page shown after the restart can be read.
        TestHost.idle();
        View keypad = TestHost.shownPage(activity).getView();
        for (int key : new int[] {R.id.one, R.id.two, R.id.three, R.id.five}) {
            keypad.findViewById(key).performClick();
        }
        // Nothing is asserted after the wrong PIN, so this part passes as long as closing the app
        // throws nothing.
        controller.pause().stop().destroy();
        TestHost.idle();
    }

    /**
     * The clicks are followed by a single idle, so the UI has settled before the caller asserts on
     * it.
     */
    private static void typePin(MainActivity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        TestHost.idle();
    }

    @Test
    public void drawerShowsItsGroupsAndEachItemOpensItsPage() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int header : new int[] {11, 32, 1002}) {
            assertTrue(menu.findItem(header).isVisible());
        }
        // LinkedHashMap keeps this order, so each item is opened after the one before it.
        Map<Integer, Class<? extends Fragment>> pages = new LinkedHashMap<>();
        pages.put(2, JournalListFragment.class);
        pages.put(3, CalendarHost.class);
        pages.put(12, PurchaseListFragment.class);
        pages.put(19, TaskListFragment.class);
        pages.put(1000000, MoneyBalanceFragment.class);
        pages.put(6000000, DebtsDynamicsReportFragment.class);
        pages.put(1003, CurrencyListFragment.class);
        pages.put(1105, DeviceListFragment.class);
        pages.put(1106, QuoteListFragment.class);
        // The dashboard comes last, so the loop also checks going back to the start page from
        // another page.
        pages.put(1, DashboardFragment.class);
        for (Map.Entry<Integer, Class<? extends Fragment>> page : pages.entrySet()) {
            TestHost.openDrawerItem(activity, page.getKey());
            assertEquals(page.getValue(), TestHost.shownPage(activity).getClass());
        }
    }

    @Test
    public void ungrantedPermissionsAreListedInTheFeedUntilGranted() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // Before anything is granted, at least one notice row must exist.
        assertTrue(permissionNotices() > 0);

        PackageInfoPermissions.grantAll(activity);
        // checkPermissions is called directly after the grant, and every notice row must then be
        // gone.
        activity.checkPermissions();
        assertEquals(0, permissionNotices());
    }

    private static int permissionNotices() {
        // A notice is a T28 row whose L20 is "A".
        Cursor c = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT id FROM T28 WHERE L20 = ?", new String[] {"A"});
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Grants every permission the manifest asks for, as the user does in the system dialog. */
    private static final class PackageInfoPermissions {
        static void grantAll(MainActivity activity) {
            try {
                String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
                // An empty list would let the test pass without granting anything, so it fails
                // here instead.
                assertNotNull(requested);
                assertFalse(requested.length == 0);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // A missing package fails the test rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
