/*
 * Exercises the in-app store through the real UI. It reaches the store from a paid-feature
 * snackbar, reads the offer texts and prices, and checks what unpaid and paid purchases do.
 * Results are checked in three places that must move together: the B18 preference, the tier checks
 * on MainActivity and PinLockActivity, and the T30 rows that log() reads back in id order. Each
 * test starts the app through start(), which grants the requested permissions; the third test
 * shows that without them a stored B18 is dropped at startup.
 */
package com.beldetec.money.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.BottomSheetMenu;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store, its offers, and what an unpaid and a paid purchase do to the tier. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Skips the wizard, starts MainActivity, then grants every requested permission; without that
     * grant a stored B18 does not survive the start, as the third test shows.
     */
    private static MainActivity start() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        StoreTestSupport.grantAllPermissions(activity);
        return activity;
    }

    @Test
    public void paidFeatureNoticeOpensTheStoreWhoseUnpaidPurchaseGrantsNothing() {
        MainActivity activity = start();
        // a try: the SMS import of the quick actions stops at its tier check with the notice
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        TestHost.idle();
        BottomSheetMenu sheet = (BottomSheetMenu) activity.getSupportFragmentManager()
                .findFragmentByTag(BottomSheetMenu.class.getName());
        sheet.getView().findViewById(R.id.sms_image).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.paid_functionality), text(activity, android.support.design.R.id.snackbar_text));
        // The snackbar's action is the way into the store; find searches the whole decor view, so
        // the snackbar is reached wherever it sits in the window.
        find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_action).performClick();
        TestHost.idle();

        Fragment store = TestHost.shownPage(activity);
        assertTrue(store instanceof SalesFragment);
        View page = store.getView();
        // Each offer reads as title then price, joined by one space through offer(), and the four
        // offers are joined by " | ".
        assertEquals("A beer $0.99 | Gold $4.99 | Platinum $9.99 | One month $0.99",
                offer(page, R.id.beer_txt, R.id.beer_price) + " | " + offer(page, R.id.gold_txt, R.id.gold_price)
                        + " | " + offer(page, R.id.platinum_txt, R.id.platinum_price)
                        + " | " + offer(page, R.id.month_txt, R.id.month_price));
        // no tier yet: no upgrade offers
        assertEquals(View.GONE, page.findViewById(R.id.gold_upgrade_box).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.silver_to_platinum_box).getVisibility());

        // false: nothing is reported paid before the buy, so the purchase ends in failure and B18
        // keeps its default of 0.
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, false);
        assertEquals(0, BaseActivity.getDefaultPrefs().getInt("B18", 0));
        assertEquals(0, activity.getAgentLevel());
        // An unpaid buy logs PURCHASE then ERROR; a paid one logs PURCHASE then CONSUME, as the
        // next test checks.
        assertEquals("[gold PURCHASE $4.99, gold ERROR $4.99]", log().toString());
        assertTrue(text(activity, android.support.design.R.id.snackbar_text).startsWith("Purchase failed!"));
    }

    @Test
    public void paidPurchaseRaisesTheTierLogsItAndTheStoreOffersTheUpgrade() {
        MainActivity activity = start();
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        // A paid gold buy stores 27, which makes isTierAtLeast27 true and isTierBelow28 true, so
        // gold sits exactly in the range from 27 up to 28.
        assertEquals(27, BaseActivity.getDefaultPrefs().getInt("B18", 0));
        assertTrue(PinLockActivity.isTierAtLeast27() && PinLockActivity.isTierBelow28());
        assertEquals("[gold PURCHASE $4.99, gold CONSUME $4.99]", log().toString());

        // back, and the store again: a gold owner is offered gold to platinum, and the history lists gold
        activity.onBackPressed();
        TestHost.idle();
        // Menu.FIRST + 8 opens the store page again, the same item StoreTestSupport.buy clicks.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 8);
        TestHost.idle();
        View page = TestHost.shownPage(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.gold_to_platinum_box).getVisibility());
        // With gold owned, the gold_to_platinum box replaces the plain platinum box.
        assertEquals(View.GONE, page.findViewById(R.id.platinum_box).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.history);
        TestHost.idle();
        AlertDialog history = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PurchaseHistoryDialog.class.getName())).getDialog();
        // The history's first entry begins with the gold label followed by " - ".
        assertTrue(history.getListView().getAdapter().getItem(0).toString().startsWith(activity.getString(R.string.label_sale_gold) + " - "));
        history.dismiss();

        // a lesser product (a paid silver) does not lower the tier; a drink grants nothing
        StoreTestSupport.buy(activity, AppConstants.BEER, R.id.beer_price, true);
        assertEquals(27, activity.getAgentLevel());
        // The gold-to-platinum upgrade lifts B18 from 27 to 28.
        StoreTestSupport.buy(activity, AppConstants.GOLD_PLATINUM_UPGRADE, R.id.gold_to_platinum_price, true);
        assertEquals(28, BaseActivity.getDefaultPrefs().getInt("B18", 0));
    }

    @Test
    public void tierThresholdsGateTheFeaturesAndALimitedPeriodEnds() {
        // without the permissions the app asks for, the tier is dropped at the start
        BaseActivity.getDefaultPrefs().edit().putInt("B18", 28).commit();
        TestHost.skipWizard();
        TestHost.start();
        assertFalse(BaseActivity.getDefaultPrefs().contains("B18"));

        // 26 silver: backup and database switching; 27 gold: SMS import and sync; 28 platinum: the rest
        int[][] gates = {{25, 1, 1, 1}, {26, 0, 1, 1}, {27, 0, 0, 1}, {28, 0, 0, 0}};
        for (int[] gate : gates) {
            BaseActivity.getDefaultPrefs().edit().putInt("B18", gate[0]).commit();
            // A fresh start per row, after B18 is written, so the activity reads the tier anew.
            MainActivity activity = start();
            assertEquals(gate[0] + " backup", gate[1] == 1, activity.isBackupRestricted() && !activity.canSwitchDatabase());
            assertEquals(gate[0] + " sms", gate[2] == 1, activity.isFeatureRestricted() && !activity.canStartSync());
            assertEquals(gate[0] + " family", gate[3] == 1, activity.isFeatureLocked() && PinLockActivity.isTierBelow28());
            // isTierAtLeast26 holds from 26 up, so 25 is the only row where it is false.
            assertEquals(gate[0] >= 26, PinLockActivity.isTierAtLeast26());
        }
        // a month bought: platinum from now; 34 days later the next start ends it
        BaseActivity.getDefaultPrefs().edit().remove("B18").commit();
        MainActivity activity = start();
        StoreTestSupport.buy(activity, AppConstants.MONTH, R.id.month_price, true);
        assertEquals(28, BaseActivity.getDefaultPrefs().getInt("B18", 0));
        // I35 holds the time the month was bought; it must lie within 60000 ms (one minute) of
        // now.
        long bought = BaseActivity.getDefaultPrefs().getLong("I35", 0);
        assertTrue(System.currentTimeMillis() - bought < 60000);
        // Moves I35 back 34 days, which is 34 × 24 × 3600 × 1000 = 2,937,600,000 ms. That is past
        // the int range, hence the 34L. The next start then treats the month as over.
        BaseActivity.getDefaultPrefs().edit().putLong("I35", bought - 34L * 24 * 3600 * 1000).commit();
        assertFalse(start().isPlatinum());
        // The default of -1 tells a stored 0 apart from a removed key: the ended month leaves 0
        // written, not the key gone.
        assertEquals(0, BaseActivity.getDefaultPrefs().getInt("B18", -1));
    }

    /**
     * Title and price of one offer, joined by a space, for example "Gold $4.99".
     */
    private static String offer(View page, int title, int price) {
        return ((TextView) page.findViewById(title)).getText() + " " + ((TextView) page.findViewById(price)).getText();
    }

    /** T30: product, event and price of each logged purchase event, oldest first. */
    private static List<String> log() {
        List<String> rows = new ArrayList<>();
        Cursor c = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT C8, L20, L10 FROM T30 ORDER BY id", new String[0]);
        while (c.moveToNext()) {
            // Columns are joined with single spaces, giving entries like "gold PURCHASE $4.99".
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        c.close();
        return rows;
    }

    private static String text(MainActivity activity, int id) {
        // Returns null when no view with that id is in the window, for example when no snackbar is
        // showing.
        View view = find(activity.getWindow().getDecorView(), id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Depth-first search that returns the first match in child order, checking the view itself
     * before its children; it returns null when nothing matches.
     */
    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), id);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
