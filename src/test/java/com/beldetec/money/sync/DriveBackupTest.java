/*
 * Tests the backup quick action. Without a purchase it shows the paid-functionality message. After
 * SILVER is bought and an account is picked, it uploads into a per-account directory under
 * filesDir, where each item has a sibling "<name>.json" metadata file. The test checks the
 * upload's title and parent folder. It then adds a project, restores from a copy of the upload,
 * and expects the database to return to its backed-up state. SyncHost.DataDirectory is installed
 * as a shadow for the whole class.
 */
package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The backup from the quick actions goes to the signed-in account's Drive; a restore brings it back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = SyncHost.DataDirectory.class)
public class DriveBackupTest {

    @Test
    public void backupUploadsTheDatabaseToDriveAndItsRestoreBringsItBack() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // This points the shadowed data directory at this activity before any backup runs.
        SyncHost.dataDirectory(activity);
        SyncHost.wifi();
        SyncHost.quickAction(activity, R.id.backup_image);
        assertTrue(SyncHost.shows(activity.getWindow().getDecorView(), activity.getString(R.string.paid_functionality)));

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.SILVER, R.id.silver_price, true);
        SyncHost.addProject(activity, "Holiday");
        SyncHost.quickAction(activity, R.id.backup_image);
        SyncHost.pickAccount(activity, "ann@example.com");
        File drive = new File(activity.getFilesDir(), "drive/ann@example.com");
        // The upload finishes asynchronously, so the test polls until a backup item appears.
        SyncHost.await(() -> backupOn(drive) != null);
        // S4 stores the picked account after sign-in.
        assertEquals("ann@example.com", BaseActivity.getDefaultPrefs().getString("S4", null));

        File uploaded = backupOn(drive);
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(drive, uploaded.getName() + ".json").toPath()), "UTF-8"));
        // The title is HandyMoney_, six digits, an underscore, four digits and .bkp.
        assertTrue(meta.getString("title").matches("HandyMoney_\\d{6}_\\d{4}\\.bkp"));
        // "parent" holds the folder item's name, and the folder's own metadata is in that name
        // plus ".json".
        JSONObject folder = new JSONObject(new String(Files.readAllBytes(new File(drive, meta.getString("parent") + ".json").toPath()), "UTF-8"));
        assertEquals("HandyMoney", folder.getString("title"));

        // Car is added after the backup, so a correct restore must remove it while keeping
        // Holiday.
        SyncHost.addProject(activity, "Car");
        // The copy is given the backup's title, because the item in the Drive directory is named
        // differently from its title.
        File download = new File(Files.createTempDirectory("download").toFile(), meta.getString("title"));
        Files.copy(uploaded.toPath(), download.toPath());
        // Menu.FIRST + 5 opens the restore page.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
        TestHost.idle();
        ((EditText) TestHost.shownPage(activity).getView().findViewById(R.id.file_dump)).setText(download.getPath());
        TestHost.shownPage(activity).getView().findViewById(R.id.button_restore).performClick();
        TestHost.idle();
        // A completed restore starts another activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("1", TestHost.value("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Holiday"));
        assertEquals("0", TestHost.value("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Car"));
    }

    /** The content file of the backup on the local Drive, if it is there. */
    private static File backupOn(File drive) throws Exception {
        // An item counts as the backup only if it has a "<name>.json" sibling that mentions
        // ".bkp". Metadata files have no such sibling and are skipped. The first match in
        // listFiles order is returned.
        File[] items = drive.listFiles();
        for (int i = 0; items != null && i < items.length; i++) {
            File meta = new File(drive, items[i].getName() + ".json");
            if (meta.isFile() && new String(Files.readAllBytes(meta.toPath()), "UTF-8").contains(".bkp")) {
                return items[i];
            }
        }
        return null;
    }
}
