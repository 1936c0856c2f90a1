/*
 * Runs a Google Drive sync session for a subclass. start or init checks the network type, a stored
 * account and the app tier, then shows a progress dialog and connects a DriveApi that reports back
 * through onSuccess or onFailure. onSuccess hands control to the subclass's startSync, and the
 * subclass sets the order through three hooks. resolveDriveId or createFolder set driveId and call
 * proceed, and uploadFile writes buffer into that folder and then calls onFileDone. driveId,
 * buffer, the dialog and the silent flag are the state shared along the way, and compressBuffer
 * can replace buffer with a zipped copy before the upload.
 */
package com.beldetec.money.sync;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.beldetec.money.AppConfig;
import com.beldetec.money.MainActivity;
import com.beldetec.money.NetworkUtils;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class DriveSyncBase implements DriveApi.Callback {

    /**
     * One client per instance; connectDriveService initialises it with this object as its
     * DriveApi.Callback.
     */
    protected final DriveApi driveService = new DriveApi();

    protected ProgressDialog progressDialog;

    /**
     * When true, each dialog method here returns at once, so no dialog is created, updated or
     * dismissed and mainActivity is not touched for it.
     */
    protected boolean silent = false;

    /**
     * Stored by init only; this class never reads download or upload.
     */
    protected boolean download = false;
    protected boolean upload = false;
    protected String accountName;

    /**
     * Set only by start, while init stores its MainActivity argument in activity. All dialog and
     * toast code uses mainActivity, so with silent false it must be non-null before init runs.
     */
    protected MainActivity mainActivity;
    protected Context context;
    protected String driveId;
    protected MainActivity activity;
    /**
     * Holds the bytes that uploadFile sends, so it must be filled before uploadFile is called;
     * compressBuffer swaps in a zipped copy.
     */
    protected ByteArrayOutputStream buffer;
    protected DashboardFragment listener;

    /**
     * Connects only when the network is not cellular, checkAccount returns false (an account name
     * is stored) and the tier check passes. In any other case it returns with no dialog, no
     * connection and no callback.
     */
    public void init(Context context, boolean silent, boolean download, boolean upload, MainActivity mainActivity) {
        this.context = context;
        this.silent = silent;
        this.download = download;
        this.upload = upload;
        this.activity = mainActivity;
        if (!NetworkUtils.isCellular(context)) {
            if (!checkAccount()) {
                if (AppConfig.isTierAtLeast27()) {
                    showProgressDialog();
                    connectDriveService();
                }
            }
        }
    }

    /**
     * Uses the id of the first search match. With no match, or a failed search, createFolder makes
     * the folder under folderId and sets driveId, yet null is still returned; either way proceed
     * runs once.
     */
    public String resolveDriveId(String title, String query, String folderId) {
        String result = findDriveId(title, query, folderId);
        if (result == null) {
            createFolder(folderId, title);
        } else {
            this.driveId = result;
            proceed();
        }
        return result;
    }

    protected abstract void proceed();

    /**
     * Reached through DriveApi.Callback after connectDriveService has handed this object to
     * driveService; it updates the dialog text and then starts the subclass's sync.
     */
    @Override
    public void onSuccess() {
        setMessage(context.getString(R.string.connected));
        startSync();
    }

    /**
     * Uses the application context and passes null as init's MainActivity, so activity stays null
     * while mainActivity holds the caller; the session is not silent and both direction flags are
     * true.
     */
    public void start(MainActivity mainActivity, DashboardFragment listener) {
        this.mainActivity = mainActivity;
        this.listener = listener;
        init(mainActivity.getApplicationContext(), false, true, true, null);
    }

    @Override
    public void onFailure(Exception e) {
        // A recoverable auth error closes the dialog and opens the exception's consent intent with
        // request code 876, but only when mainActivity is set; otherwise nothing is shown. Other
        // errors show their class and message, e.g. an IOException whose message is timeout ends
        // the text with "IOException - timeout".
        if (e != null && e instanceof UserRecoverableAuthIOException) {
            if (this.mainActivity != null) {
                dismissProgressDialog();
                // Let the user grant access to Google Drive
                this.mainActivity.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 876);
            }
        } else if (e != null) {
            showMessageAndDismiss("Connection failed. Please ask support team. " + e.getClass().getSimpleName() + " - " + (e.getMessage() == null ? "" : e.getMessage()));
        } else {
            showMessageAndDismiss("Connection failed. Please ask support team.");
        }
    }

    protected abstract void startSync();

    public void createFolder(String parentId, String title) {
        if (this.mainActivity != null) {
            this.mainActivity.showToastOnUi("Creating new folder on Google Drive - " + title);
        }
        // The new id is returned directly, so proceed can rely on driveId being set.
        this.driveId = this.driveService.createFolder(parentId, title);
        proceed();
    }

    public void uploadFile(String fileName, boolean overwrite) {
        // Only the first file with this name in the driveId folder is deleted, so with two
        // existing copies one remains next to the new upload.
        if (overwrite) {
            String searchResult = findFileId(fileName);
            if (searchResult != null) {
                this.driveService.deleteFile(searchResult);
            }
        }
        this.driveService.createFile(this.driveId, fileName, null, this.buffer.toByteArray());
        onFileDone();
    }

    protected abstract void onFileDone();

    /**
     * Wraps the whole buffer as one zip entry named folderName. buffer is replaced only after
     * close succeeds, so on an exception it keeps the uncompressed bytes and only a toast is
     * shown.
     */
    protected void compressBuffer(String folderName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(baos);
            ZipEntry zipEntry = new ZipEntry(folderName);
            zipEntry.setSize((long) this.buffer.size());
            zip.putNextEntry(zipEntry);
            zip.write(this.buffer.toByteArray());
            zip.closeEntry();
            zip.close();
            this.buffer = baos;
        } catch (Exception e) {
            if (this.mainActivity != null) {
                this.mainActivity.showShortToast("Could not compress data!");
            }
        }
    }

    protected void connectDriveService() {
        try {
            // accountName must already be loaded by checkAccount. Any exception from init or
            // checkConnection is only toasted, and this method itself calls neither onSuccess nor
            // onFailure.
            this.driveService.init(this.context, this, this.accountName);
            this.driveService.checkConnection();
        } catch (Exception e) {
            if (this.mainActivity != null) {
                this.mainActivity.showToastOnUi("CONNECTION ERROR: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Returns null after a failed search, and callers must handle that as well as an empty list.
     */
    protected ArrayList<ContentValues> searchFiles(String title, String query, String folderId) {
        ArrayList<ContentValues> result = null;
        try {
            result = this.driveService.listFiles(folderId, title, query);
        } catch (Exception e) {
            if (this.mainActivity != null) {
                this.mainActivity.showToastOnUi("SEARCH ERROR: " + e.getMessage());
            }
        }
        return result;
    }

    private String findDriveId(String title, String query, String folderId) {
        ArrayList<ContentValues> data = searchFiles(title, query, folderId);
        if (data != null && data.size() > 0) {
            // Reads the drive_id key, the same key DriveValues.buildFileValues writes.
            return data.get(0).getAsString("drive_id");
        }
        return null;
    }

    protected void setMessage(final String message) {
        if (!this.silent) {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DriveSyncBase.this.progressDialog.setMessage(message);
                }
            });
        }
    }

    /**
     * Searches by title inside the current driveId folder with no query, so driveId must be set
     * first.
     */
    protected String findFileId(String title) {
        return findDriveId(title, null, this.driveId);
    }

    protected void showMessageAndDismiss(final String message) {
        if (!this.silent) {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DriveSyncBase.this.progressDialog.setMessage(message);
                    // The Handler is created inside the UI runnable and so posts to the main
                    // thread. After 800 ms it dismisses only if the activity is alive and the
                    // dialog is still showing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!DriveSyncBase.this.mainActivity.isFinishingOrDestroyed() && DriveSyncBase.this.progressDialog.isShowing()) {
                                DriveSyncBase.this.progressDialog.dismiss();
                            }
                        }
                    }, 800);
                }
            });
        }
    }

    /**
     * Loads accountName for connectDriveService and returns true when it is missing or blank, the
     * case that makes init stop; false means an account is available.
     */
    public boolean checkAccount() {
        this.accountName = PreferenceManager.getDefaultSharedPreferences(this.context).getString("S4", null);
        if (this.accountName == null || "".equals(this.accountName.trim())) {
            if (this.mainActivity != null) {
                this.mainActivity.showShortToast(this.mainActivity.getString(R.string.select_google_account));
            }
            return true;
        }
        return false;
    }

    protected void showProgressDialog() {
        if (!this.silent) {
            // Not posted to the UI thread, so the caller must already be on it; the dialog is
            // built on mainActivity, not on context.
            this.progressDialog = new ProgressDialog(this.mainActivity);
            this.progressDialog.setTitle(this.mainActivity.getString(R.string.upload));
            this.progressDialog.setCanceledOnTouchOutside(false);
            // With the spinner style the max and progress values set next are not displayed.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMax(1);
            this.progressDialog.setProgress(0);
            this.progressDialog.setMessage(this.mainActivity.getString(R.string.in_progress) + " ...");
            this.progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (!this.silent) {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DriveSyncBase.this.progressDialog.dismiss();
                }
            });
        }
    }

}
