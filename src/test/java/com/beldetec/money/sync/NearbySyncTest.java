/*
 * Runs the sync page from start to finish against a NearbyPeer advertising in the same process.
 * Without the platinum purchase, the sync button does not show the connect-device notice; after
 * permissions and the purchase it does. Then the test connects, picks the peer, confirms the
 * ownership dialog and runs two syncs. The steps share state through the app's database, read with
 * TestHost.value, and through the peer's received packets, so they must run in this order.
 */
package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sync page pairs with a device found nearby and exchanges the changes with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NearbySyncTest {

    @Test
    public void syncPageFindsTheTabletPairsAndExchangesChanges() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // The sync jobs need an active network, so a connected Wi-Fi network is reported before
        // the page is used.
        SyncHost.wifi();
        SyncHost.addProject(activity, "Holiday");
        String waitForDevice = activity.getString(R.string.connect_device_first_notification);
        View page = syncPage(activity);
        page.findViewById(R.id.button_sync).performClick();
        TestHost.idle();
        // Without the purchase, tapping sync does not reach the point of asking for a device.
        assertFalse(SyncHost.shows(activity.getWindow().getDecorView(), waitForDevice));

        StoreTestSupport.grantAllPermissions(activity);
        // Permissions and the platinum purchase are granted, and the page is fetched again because
        // the purchase flow rebuilds the screen.
        StoreTestSupport.buy(activity, AppConstants.PLATINUM, R.id.platinum_price, true);
        page = syncPage(activity);
        page.findViewById(R.id.button_sync).performClick();
        TestHost.idle();
        assertTrue(SyncHost.shows(activity.getWindow().getDecorView(), waitForDevice));

        // The peer's changes: one T24 row with remote id 5, flagged wn, so the app must
        // acknowledge it with MRWN before the peer sends SRF.
        JSONObject changes = new JSONObject("{\"tbl\":\"T24\",\"wn\":true,\"stmp\":1,"
                + "\"dt\":[{\"id\":\"5\",\"C8\":\"Garden\",\"C18\":\"0\",\"C24\":\"0\"}]}");
        // The peer advertises under the app's own service id so the app's discovery finds it as
        // "Tablet".
        NearbyPeer tablet = new NearbyPeer(activity, activity.getString(R.string.service_id), "Tablet", "tablet-1", changes);
        try {
            page.findViewById(R.id.button_connect).performClick();
            SyncHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // The first item of the device list is the only peer advertising, the tablet.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Waits until the app's handshake has reached the peer and the app's next dialog, the
            // ownership question, is on screen.
            SyncHost.await(() -> tablet.handshake != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            String myId = TestHost.value("SELECT L36 FROM T26 WHERE L39 = 1");
            // The handshake begins with this device's id, L36 of the T26 row where L39 is 1,
            // followed by the ";,;" separator.
            assertTrue(tablet.handshake.startsWith(myId + ";,;"));
            AlertDialog mine = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.it_is_my_device_txt), shadowOf(mine).getMessage().toString());
            mine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle();
            // Confirming stores a T26 row for the peer's syncId with M10 set to 1, and sets L37 on
            // this device's own row.
            assertEquals("1", TestHost.value("SELECT M10 FROM T26 WHERE L36 = ?", "tablet-1"));
            assertEquals("1", TestHost.value("SELECT L37 FROM T26 WHERE L39 = 1"));

            page.findViewById(R.id.button_sync).performClick();
            // SF is the last packet the app sends, so once it has arrived, all of the app's tables
            // have been sent.
            SyncHost.await(() -> tablet.got("SF"));
            assertEquals("Holiday", tablet.rows("T24").get(0).getString("C8"));
            assertTrue(tablet.got("T3") && tablet.got("T25"));
            // The peer's row is stored locally with C15 tagged as syncId plus ":" plus its remote
            // id, so "5" becomes "tablet-1:5".
            assertEquals("tablet-1:5", TestHost.value("SELECT C15 FROM T24 WHERE C8 = ?", "Garden"));
            // After the sync, the peer's T26 row holds a nonzero L34.
            assertTrue(Long.parseLong(TestHost.value("SELECT L34 FROM T26 WHERE L36 = ?", "tablet-1")) > 0);

            // a document made meanwhile (by another app's broadcast): the next sync sends what changed since
            BaseActivity.getDefaultPrefs().edit().putBoolean("B90", true).commit();
            // The B90 preference is set first, then the receiver is called directly with today's
            // date, the amount, USD, the category Food and the account Cash, separated by
            // semicolons.
            new RemoteDataReceiver().onReceive(activity.getApplicationContext(), new Intent().putExtra("CALL", "CREATE_TRANSACTION")
                    .putExtra("DATA", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()) + ";-12.50;USD;Food;Cash"));
            // Cleared so the checks after the loop only see the packets of the second sync.
            tablet.received.clear();
            page.findViewById(R.id.button_sync).performClick();
            SyncHost.await(() -> tablet.got("SF"));
        } finally {
            // Runs even when an assertion fails, so the peer's advertising never outlives the
            // test.
            tablet.leave();
        }
        // Nothing in T24 changed since the first sync, so none of its rows is sent again.
        assertTrue(tablet.rows("T24").isEmpty());
        assertEquals("Cash", tablet.rows("T2").get(0).getString("C8"));
        JSONObject sale = tablet.rows("T14").get(0);
        // The -12.50 entry arrives with L10 12.50, C74 "B" and L22 1.
        assertEquals("12.50|B|1", sale.getString("L10") + "|" + sale.getString("C74") + "|" + sale.getString("L22"));
        assertEquals(TestHost.value("SELECT id FROM T6 WHERE C8 = ?", "Food"), sale.getString("C26"));
    }

    /** Options menu "synchronization": the page on screen. */
    private static View syncPage(MainActivity activity) {
        // Menu.FIRST + 7 is the options item that opens the sync page; the loop then returns the
        // visible SyncPageFragment's view.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 7);
        TestHost.idle();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyncPageFragment && f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no sync page");
    }
}
