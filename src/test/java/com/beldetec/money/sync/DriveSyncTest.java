package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import driverest.DriveRestServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Two devices of one Drive account, each the app with its own database, paired (T26 rows as
 * the pairing leaves them). The sync from the quick actions of one uploads its changes to the shared
 * Drive folder; the sync of the other downloads and applies them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = SyncHost.DataDirectory.class)
public class DriveSyncTest {

    private DriveRestServer drive;
    private File driveDir;

    @Before
    public void driveService() throws Exception {
        driveDir = Files.createTempDirectory("drive").toFile();
        drive = DriveRestServer.start(driveDir, 0);
        System.setProperty(DriveRestServer.SETTING, drive.address());
    }

    @After
    public void stopDrive() {
        System.clearProperty(DriveRestServer.SETTING);
        drive.stop();
    }

    @Test
    public void syncSendsOneDevicesChangesThroughDriveToTheOther() throws Exception {
        TestHost.skipWizard();
        MainActivity phone = device(1, "HandyMoney.db");
        SyncHost.dataDirectory(phone);
        SyncHost.wifi();
        SyncHost.quickAction(phone, R.id.sync_image);
        assertTrue(SyncHost.shows(phone.getWindow().getDecorView(), phone.getString(R.string.paid_functionality)));

        StoreTestSupport.grantAllPermissions(phone);
        StoreTestSupport.buy(phone, AppConstants.GOLD, R.id.gold_price, true);
        SyncHost.quickAction(phone, R.id.sync_image);
        assertEquals(phone.getString(R.string.select_google_account), TestHost.latestToast());
        // the Google account is chosen when the backup signs in
        SyncHost.quickAction(phone, R.id.backup_image);
        SyncHost.pickAccount(phone, "ann@example.com");
        awaitDone(phone);
        String phoneId = TestHost.value("SELECT L36 FROM T26 WHERE L39 = 1");

        MainActivity tablet = device(2, "HandyMoney2.db");
        String tabletId = TestHost.value("SELECT L36 FROM T26 WHERE L39 = 1");
        pair(phoneId, "Phone");

        phone = device(1, "HandyMoney.db");
        pair(tabletId, "Tablet");
        SyncHost.addProject(phone, "Holiday");
        SyncHost.quickAction(phone, R.id.sync_image);
        awaitDone(phone);
        String sent = phoneId + tabletId + ".zip";
        assertTrue(driveFile(sent) != null);

        tablet = device(2, "HandyMoney2.db");
        assertEquals("0", TestHost.value("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Holiday"));
        SyncHost.quickAction(tablet, R.id.sync_image);
        awaitDone(tablet);
        assertTrue(driveFile("ok" + sent) != null);
        assertEquals(phoneId + ":1", TestHost.value("SELECT C15 FROM T24 WHERE C8 = ?", "Holiday"));
        assertTrue(Long.parseLong(TestHost.value("SELECT L34 FROM T26 WHERE L36 = ?", phoneId)) > 0);

        // the phone takes the tablet's marks: what the tablet has is not sent again (no new packet)
        phone = device(1, "HandyMoney.db");
        SyncHost.quickAction(phone, R.id.sync_image);
        awaitDone(phone);
        assertTrue(Long.parseLong(TestHost.value("SELECT L34 FROM T25 WHERE L36 = ? AND L38 = ?", tabletId, "T24")) > 0);
        assertTrue(driveFile(sent) == null && driveFile("ok" + sent) == null);
    }

    /** Until the progress dialog of the backup or sync shows its last word. */
    private static void awaitDone(MainActivity activity) throws Exception {
        String done = activity.getString(R.string.done_successfully);
        SyncHost.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && done.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    /** The app on a device whose database is this file. */
    private static MainActivity device(long id, String file) {
        BaseActivity.getDefaultPrefs().edit().putLong("S17", id).putString("S18", file).commit();
        return TestHost.start().get();
    }

    /** The peer's row in this device's T26, sync switched on. */
    private static void pair(String peerId, String name) {
        ContentValues peer = new ContentValues();
        peer.put("L36", peerId);
        peer.put("C8", name);
        peer.put("L27", 1);
        HandyApplication.getDatabase().getWritableDatabase().insert("T26", null, peer);
    }

    /** The metadata of the file of that name on the Drive stand-in, if any. */
    private String driveFile(String name) throws Exception {
        File[] files = driveDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String meta = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
            if (files[i].getName().endsWith(".json") && meta.contains("\"name\":\"" + name + "\"")) {
                return meta;
            }
        }
        return null;
    }
}
