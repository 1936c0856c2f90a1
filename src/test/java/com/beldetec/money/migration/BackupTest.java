/*
 * Tests the backup screen that MigrationUi opens: a named local backup file, sending it by email
 * through a content URI, a daily backup written when MainActivity starts, and restoring from a
 * file path. The first test sets state after the backup (a tier bought through StoreTestSupport,
 * an extra project) and checks which parts the restore brings back and which it clears. The second
 * backs up under one device model and restores under another, so the restore asks about contacts
 * before restarting. It then checks that preferences of each type come back with their saved
 * values. Each restore starts MainActivity again and finishes the current one.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationUi.count;
import static com.beldetec.money.migration.MigrationUi.tap;
import static com.beldetec.money.migration.MigrationUi.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;
import android.net.Uri;
import android.preference.PreferenceFragment;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.settings.SettingsTest;
import com.beldetec.money.util.AppUtils;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Local backup, the automatic one on opening, restore (and what it resets), email backup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDataDirectory.class)
public class BackupTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void backupWritesTheDatabaseAndRestoreBringsItBackAndResetsTheTier() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.deviceDataDirectory(activity);

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        // Buying the GOLD tier sets B18 to 27, which the restore later clears.
        assertEquals(27, BaseActivity.getDefaultPrefs().getInt("B18", 0));
        MigrationUi.addProject(activity, "Holiday");
        assertEquals(1, count("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Holiday"));

        File folder = MigrationUi.folder();
        MigrationUi.menu(activity, MigrationUi.MENU_BACKUP);
        type(activity, R.id.file_name, "mine");
        MigrationUi.backup(activity, folder);
        File backup = new File(folder, "mine.bkp");
        assertTrue(backup.length() > 0);
        // The backup folder is remembered in S65 as a path ending in a slash. The restore keeps
        // it.
        assertEquals(folder.getPath() + "/", BaseActivity.getDefaultPrefs().getString("S65", null));

        tap(activity, R.id.button_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The chooser wraps a SEND intent with a mailto selector, and that intent grants read
        // access to the attachment.
        assertEquals("mailto", email.getSelector().getData().getScheme());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        try (Cursor file = activity.getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The attachment's content URI answers a query with the file name in column 0 and the
            // size in column 1, which must match the written file.
            assertEquals("mine.bkp " + backup.length(), file.getString(0) + " " + file.getLong(1));
        }

        // an automatic backup to this device once a day: the next opening of the app writes it
        PreferenceFragment maintenance = SettingsTest.openHeader(SettingsTest.openSettings(activity), "Maintenance");
        SettingsTest.choose(maintenance, "B47", "2");
        SettingsTest.choose(maintenance, "S71", "2");
        // Only the manual backup is in the folder so far.
        assertEquals(1, folder.list().length);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        assertEquals(2, folder.list().length);
        // The start of a new activity writes a second file and stores the start of today in S75.
        assertEquals(AppUtils.startOfDay(System.currentTimeMillis()), BaseActivity.getDefaultPrefs().getLong("S75", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        // A second start on the same day writes no new file, because S75 already holds today.
        assertEquals(2, folder.list().length);

        MigrationUi.addProject(activity, "Car");
        MigrationUi.menu(activity, MigrationUi.MENU_BACKUP);
        type(activity, R.id.file_dump, backup.getPath());
        // Restores the backup written before the second project was added.
        tap(activity, R.id.button_restore);

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // A restore starts MainActivity again and finishes the current one.
        assertTrue(activity.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Holiday"));
        // The database is the backed-up one: the first project is back, and the later one is gone.
        assertEquals(0, count("SELECT COUNT(*) FROM T24 WHERE C8 = ?", "Car"));
        // Each of these tier keys is cleared by the restore rather than taken from the backup.
        for (String key : new String[] {"B18", "I35", "I62", "I61", "B19"}) {
            assertFalse(key, BaseActivity.getDefaultPrefs().contains(key));
        }
        assertEquals(folder.getPath() + "/", BaseActivity.getDefaultPrefs().getString("S65", null));
    }

    @Test
    public void restoreRetypesTheSettingsAndAsksAboutContactsForABackupFromAnotherDevice() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        MigrationUi.deviceDataDirectory(activity);
        // The device's manufacturer and model are set before the backup, so the backup records
        // them.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("one");
        // Writes a string set, a long, an int, a boolean and a string, to check that the restore
        // keeps each type.
        BaseActivity.getDefaultPrefs().edit().putStringSet("S13", new HashSet<>(Arrays.asList("3", "7")))
                .putLong("I19", 1234L).putInt("S2", 3).putBoolean("B29", true).putString("S12", "yyyy-MM-dd HH:mm").commit();
        activity.getAppPrefs().edit().putLong("K31", 5L).commit();
        File folder = MigrationUi.folder();
        MigrationUi.menu(activity, MigrationUi.MENU_BACKUP);
        // The suggested file name is HandyMoney_ followed by six digits, an underscore and four
        // digits.
        assertTrue(((TextView) MigrationUi.view(activity, R.id.file_name)).getText().toString().matches("HandyMoney_\\d{6}_\\d{4}"));
        type(activity, R.id.file_name, "settings");
        MigrationUi.backup(activity, folder);

        // A different model makes the restore see a backup from another device.
        ShadowBuild.setModel("two");
        BaseActivity.getDefaultPrefs().edit().clear().putString("S12", "dd/MM/yyyy HH:mm").commit();
        activity.getAppPrefs().edit().remove("K31").commit();
        type(activity, R.id.file_dump, new File(folder, "settings.bkp").getPath());
        tap(activity, R.id.button_restore);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The question names the backup's device: the manufacturer capitalised, then the model.
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(" Acme one"));
        // Answers no to the question, and the restore still goes ahead.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        assertEquals(new HashSet<>(Arrays.asList("3", "7")), prefs.getStringSet("S13", null));
        assertEquals(1234L, prefs.getLong("I19", 0));
        assertEquals(3, prefs.getInt("S2", 0));
        assertTrue(prefs.getBoolean("B29", false));
        assertEquals("yyyy-MM-dd HH:mm", prefs.getString("S12", null));
        // K31 sits in the app preferences rather than the default ones, and it is restored too.
        assertEquals(5L, activity.getAppPrefs().getLong("K31", 0));
    }
}
