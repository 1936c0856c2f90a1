/*
 * Backs up the app database either to a Drive folder through DriveSync or to a local path; the B47
 * preference chooses which. Both paths read the database into backupData and, when S70 is set,
 * replace it with a zip holding one entry. getFileName depends on the compressed flag, so that
 * flag is assigned before any name is built. The Drive path searches for the HandyMoney folder on
 * a new thread. onFolderReady then uploads, and onUploaded stamps silent runs and shows the done
 * message.
 */
package com.beldetec.money.sync;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.migration.BackupFragment;
import com.beldetec.money.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveBackup extends DriveSync {

    /**
     * Read from S70 in startSync and in saveLocally. getFileName uses the zip naming only while
     * this is true.
     */
    private boolean compressed = false;

    /**
     * Returns null when the database file cannot be opened. startSync turns that into an error
     * message.
     */
    private ByteArrayOutputStream buildBackupData(final MainActivity activity) {
        updateProgressMessage(activity.getString(R.string.creating));
        FileInputStream fis = null;
        try {
            fis = BackupFragment.openDatabaseForBackup(activity);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis != null ? compressToZip(fis) : null;
    }

    /**
     * Copies the stream into memory as is, 4096 bytes at a time. Closing a ByteArrayOutputStream
     * has no effect, so the returned stream is still readable. After an IOException null is
     * returned. fis is always closed.
     */
    private static ByteArrayOutputStream compressToZip(FileInputStream fis) {
        ByteArrayOutputStream bitmapZipped = null;
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            bitmapZipped = new ByteArrayOutputStream();
            while ((bytesRead = fis.read(buffer)) != -1) {
                bitmapZipped.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            if (bitmapZipped != null) {
                try {
                    bitmapZipped.close();
                } catch (IOException ex) {
                    if (HandyApplication.isEmulator()) {
                        ex.printStackTrace();
                    }
                }
            }
            // Drops the partial copy so a failed read returns null instead of a truncated backup.
            bitmapZipped = null;
        } finally {
            if (bitmapZipped != null) {
                try {
                    bitmapZipped.close();
                } catch (IOException e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                fis.close();
            } catch (IOException e) {
                if (HandyApplication.isEmulator()) {
                    e.printStackTrace();
                }
            }
        }

        return bitmapZipped;
    }

    private String getFileName() {
        String result = BackupFragment.getBackupFileName();
        // With compression on, every dot becomes an underscore and .zip is appended, so backup.db
        // becomes backup_db.zip. With compression off the name is unchanged.
        return compressed ? result.replaceAll("\\.", "_") + ".zip" : result;
    }

    /**
     * Always the plain name. compressBackup uses it as the entry name inside the zip.
     */
    private String getBackupName() {
        return BackupFragment.getBackupFileName();
    }

    @Override
    protected void onUploaded() {
        // Only silent runs with a live activity stamp S75 with the start of today. They also add a
        // notification row unless S52 is false.
        if (silent && activity != null && !activity.isFinishingOrDestroyed()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.edit().putLong("S75", AppUtils.startOfDay(System.currentTimeMillis())).commit();
            if (sp.getBoolean("S52", true)) {
                // The size is shown in whole KB by integer division, so 5000 bytes shows as 4KB.
                // Nothing is appended when backupData is null or empty.
                recordBackup(activity.getString(R.string.autobackup_uploaded_to_drive), getFileName() + (backupData != null && backupData.size() > 0 ? ", " + (backupData.size() / 1024) + "KB" : ""));
            }
        }

        if (activity != null) {
            // showError also carries the success text: it sets the message, then dismisses the
            // dialog after a delay.
            showError(activity.getString(R.string.done_successfully));
        }
    }

    @Override
    public void start(MainActivity activity, boolean silent) {
        // Set here as well because the local path never reaches super.start.
        this.activity = activity;
        this.silent = silent;

        // A B47 value of "1" (also the default) sends the backup to Drive. Any other value saves
        // locally, and only when isTierAtLeast26 is true.
        if ("1".equals(BaseActivity.getDefaultPrefs().getString("B47", "1"))) {
            super.start(activity, silent);
        } else {
            if (PinLockActivity.isTierAtLeast26()) {
                saveLocally();
            }
        }
    }

    @Override
    protected void onFolderReady() {
        // Passing false selects uploadData, which creates a new file in folderId without looking
        // for an existing one.
        upload(getFileName(), false);
    }

    @Override
    protected void startSync() {
        // Built before compression is decided; compressBackup then replaces backupData with the
        // zipped copy.
        backupData = buildBackupData(activity);
        compressed = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("S70", false);
        if (compressed) {
            compressBackup(getBackupName());
        }
        if (backupData != null) {
            // The search runs on a new thread. The Drive task listeners are registered with the
            // activity, so their callbacks return on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Searches all of Drive for a folder with this title and no MIME filter.
                    // DriveSync then uses it or creates it and calls onFolderReady.
                    searchFolder("HandyMoney", null, null);
                }
            }).start();
        } else {
            hideProgress();
            activity.showErrorMessage("Backup data not created. Please contact support team.");
        }
    }

    /**
     * The S65 path is joined directly to the file name, so it must end with a separator. Any
     * exception is shown with its message, and any existing dialog is dismissed in finally.
     */
    protected void saveLocally() {
        showProgress();
        try {
            backupData = buildBackupData(activity);
            SharedPreferences sp = BaseActivity.getDefaultPrefs();
            compressed = sp.getBoolean("S70", false);
            if (compressed) {
                compressBackup(getBackupName());
            }
            String destination = sp.getString("S65", "");
            // When no destination is stored, nothing is written and no message is shown.
            if (!"".equals(destination)) {
                String fileName = getFileName();
                File filepath = new File(destination + fileName);

                FileOutputStream fos = new FileOutputStream(filepath);
                backupData.writeTo(fos);
                fos.close();

                // Silent local saves stamp S75 and may record a notification, as onUploaded does
                // for Drive.
                if (silent && activity != null && !activity.isFinishingOrDestroyed()) {
                    sp.edit().putLong("S75", AppUtils.startOfDay(System.currentTimeMillis())).commit();
                    if (sp.getBoolean("S52", true)) {
                        recordBackup(activity.getString(R.string.autobackup_saved_locally), fileName);
                    }
                }

                if (!silent) {
                    activity.showSuccessMessage(activity.getString(R.string.done_successfully));
                }
            }
        } catch (Exception e) {
            if (activity != null) {
                activity.showErrorMessage("BACKUP ERROR: " + e.getMessage());
            }
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

}
