/*
 * Carries one upload through chained Play services Drive tasks, keeping the state between steps in
 * fields. start sets activity and silent, connect leads to driveClient, the subclass fills
 * backupData, and folderId is set once a folder is found or created. showProgress, showMessage,
 * updateProgressMessage and hideProgress do nothing when silent. Otherwise they work on
 * progressDialog, which only showProgress creates, and they post to the UI thread. Failures at
 * each step end in showError, and recordBackup writes a notification row and refreshes the badge.
 */
package com.beldetec.money.sync;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.NotificationAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base for a Drive upload run: start checks the network, connect checks the signed-in account's
 * scopes, initDriveClients builds the clients and calls startSync. Subclasses then call
 * searchFolder, which finds or creates the folder and calls onFolderReady, and onUploaded runs
 * after a successful upload.
 */
public abstract class DriveSync implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected MainActivity activity;
    /**
     * Target folder for uploads, set by resolveFolder or createFolder. It must be set before
     * uploadData or uploadToRoot run.
     */
    protected DriveId folderId;
    /**
     * Bytes to upload, filled by the subclass and possibly replaced by compressBackup.
     */
    protected ByteArrayOutputStream backupData;
    /**
     * Holds the DriveResourceClient used for every query, create and delete in this class.
     */
    protected DriveResourceClient driveClient;
    protected ProgressDialog progressDialog;
    protected boolean silent = false;
    private DriveClient resourceClient;

    /**
     * Runs only after connect has checked the scopes. The account's email and display name are
     * saved under S4 and I69 before startSync, so they are kept even when the sync later fails.
     */
    private void initDriveClients(GoogleSignInAccount signInAccount) {
        resourceClient = Drive.getDriveClient(activity.getApplicationContext(), signInAccount);
        driveClient = Drive.getDriveResourceClient(activity.getApplicationContext(), signInAccount);

        BaseActivity.getDefaultPrefs().edit()
                .putString("S4", signInAccount.getEmail())
                .putString("I69", signInAccount.getDisplayName())
                .apply();

        startSync();
    }


    /**
     * Deletes the old file first and uploads a fresh copy only after the delete succeeds. If the
     * delete fails, the upload is skipped and the error shown.
     */
    private void openFileAndUpload(DriveResource driveFile, final String backupFileName) {
        driveClient.delete(driveFile)
                .addOnSuccessListener(activity,
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                uploadData(backupFileName);
                            }
                        })
                .addOnFailureListener(activity,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                showError(e.getMessage());
                            }
                        });
    }


    /**
     * A null driveId means no folder was found, so one is created. The progress message ends in -
     * or + to show which case ran.
     */
    private void resolveFolder(final String backupFileName, final DriveId driveId) {
        if (driveId == null) {
            updateProgressMessage(activity.getString(R.string.folder_search) + " -");
            createFolder(backupFileName);
        } else {
            updateProgressMessage(activity.getString(R.string.folder_search)  + " +");
            folderId = driveId;
            onFolderReady();
        }
    }


    /**
     * One query routine with two modes. With parents null it searches all of Drive and the hit
     * becomes folderId. With parents set it searches that folder's children and the hit is the
     * file to replace. A null name or MIME type leaves that condition out, and the
     * SearchableField.TRASHED condition is always added.
     */
    private void queryFolder(final String backupFileName, final String backupMimeType, final DriveFolder parents) {
        ArrayList<Filter> conditions = new ArrayList<>();
        conditions.add(Filters.eq(SearchableField.TRASHED, false));
        if (backupFileName != null) {
            conditions.add(Filters.eq(SearchableField.TITLE, backupFileName));
        }
        if (backupMimeType != null) {
            conditions.add(Filters.eq(SearchableField.MIME_TYPE, backupMimeType));
        }
        // Newest first, so when several items match, the most recently modified one is used.
        SortOrder buildOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        Query buildQuery = new Query.Builder().addFilter(
                Filters.and(conditions)).setSortOrder(buildOrder).build();
        (parents == null ? driveClient.query(buildQuery) : driveClient.queryChildren(parents, buildQuery))
                .addOnSuccessListener(activity, new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        if (metadataBuffer.getCount() > 0) {// file or folder found
                            // Only the first non-null entry is acted on, because each branch
                            // returns right after it.
                            for (Metadata metadata : metadataBuffer) {
                                //this may be file or folder
                                if (metadata == null) continue;

                                if (parents != null) {// upload to folder
                                    uploadToFolder(backupFileName, metadata.getDriveId());
                                    return;
                                }

                                resolveFolder(backupFileName, metadata.getDriveId());
                                return;
                            }
                        } else {
                            // File do not exist creating new one
                            if (parents != null) {// upload to folder
                                uploadToFolder(backupFileName, (DriveId)null);
                                return;
                            }

                            resolveFolder(backupFileName, null);
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed query is treated like an empty result: a new file is uploaded,
                        // or the folder is created.
                        if (parents != null) {// upload to folder
                            uploadToFolder(backupFileName, (DriveId)null);
                            return;
                        }

                        resolveFolder(backupFileName, null);
                    }
                });
    }


    /**
     * Writes all of backupData into new contents and creates the file in folderId as
     * application/octet-stream. onUploaded runs only after createFile succeeds.
     */
    private void uploadData(final String fileName) {
        driveClient.createContents()
                .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(Task<DriveContents> continuation) throws IOException {
                        DriveContents driveContents = continuation.getResult();
                        // The bytes are written inside the continuation, before createFile commits
                        // the contents.
                        driveContents.getOutputStream().write(backupData.toByteArray());

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(fileName)
                                .setMimeType("application/octet-stream")
                                .build();

                        DriveFolder parent = folderId.asDriveFolder();
                        ExecutionOptions executionOptions = new ExecutionOptions.Builder()
                                .setNotifyOnCompletion(false)
                                .setConflictStrategy(0)
                                .build();

                        return driveClient.createFile(parent, changeSet, driveContents, executionOptions);
                    }
                })
                .addOnSuccessListener(activity, new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile driveFile) {
                        onUploaded();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        showError(ex.getMessage());
                    }
                });
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onUploaded() {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // startSync can also be reached through this GoogleApiClient callback, not only through
        // initDriveClients.
        startSync();
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        // This branch is taken when result.hasResolution() is false. It shows the error text and, after a
        // delay, the availability error dialog.
        if (!result.hasResolution()) {
            // Delays are in milliseconds. Resolvable errors keep the message up for 888 and others
            // for 5555.
            int originalMsgDelay = 888;

            if (!GoogleApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
                originalMsgDelay = 5555;
            }
            showMessage("Connection failed. Please ask support team. \nERROR: " + result.getErrorCode() + ", " + result.getErrorMessage(), originalMsgDelay);

            // The error dialog appears 250 ms after the message is dismissed, only for resolvable
            // errors and a live activity. It is shown even on silent runs, which skip the message.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishingOrDestroyed()) {
                        if (GoogleApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
                            GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 0).show();
                        }
                    }
                }
            }, originalMsgDelay + 250);
            return;
        }

        // When a resolution exists, non-silent runs dismiss the dialog and launch it with request
        // code 3, and silent runs do nothing.
        if (!silent) {
            progressDialog.dismiss();

            try {
                result.startResolutionForResult(activity, 3);
            } catch (IntentSender.SendIntentException e) {
                if (HandyApplication.isEmulator()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With B21 true, a non-Wi-Fi network stops the run; otherwise a cellular one does. Non-silent
     * runs show why.
     */
    public void start(MainActivity activity, boolean silent) {
        this.activity = activity;
        this.silent = silent;
        if (BaseActivity.getDefaultPrefs().getBoolean("B21", false)) {
            if (BaseFragment.isNotWifi((Context) activity)) {
                if (!silent) {
                    activity.showErrorMessage(activity.getString(R.string.wifi_is_required));
                }
                return;
            }
        } else if (BaseFragment.isCellular(activity)) {
            if (!silent) {
                activity.showErrorMessage(activity.getString(R.string.internet_is_required));
            }
            return;
        }

        // activity.isSyncAllowed decides; the tier check applies only when activity is null.
        if (activity != null ? activity.isSyncAllowed() : PinLockActivity.isTierAtLeast26()) {
            connect();
        }
    }

    /**
     * Called by initDriveClients and onConnected once the clients are ready.
     */
    protected abstract void startSync();

    /**
     * Called once folderId is set, after the folder is either found or created.
     */
    protected abstract void onFolderReady();

    /**
     * Replaces backupData with a zip of one entry named backupFileName. On any exception
     * backupData is left as it was, and non-silent runs show an error.
     */
    protected void compressBackup(String backupFileName) {
        try {
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(dest);
            ZipEntry backupFile = new ZipEntry(backupFileName);
            backupFile.setSize(backupData.size());
            out.putNextEntry(backupFile);
            out.write(backupData.toByteArray());
            out.closeEntry();
            out.close();

            backupData = dest;
        } catch (Exception ignored) {
            if (!silent) {
                activity.showErrorMessage("Could not compress data!");
            }
        }
    }

    /**
     * The message appears at once, and the dialog closes after delay milliseconds.
     */
    protected void showMessage(final String message, final int delay) {
        if (!silent) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(message);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    }, delay);
                }
            });
        }
    }

    /**
     * A null fileId means no existing file, so a new one is created. Otherwise the old file is
     * deleted and replaced.
     */
    protected void uploadToFolder(final String fileName, final DriveId fileId) {
        updateProgressMessage(activity.getString(R.string.folder_search) + " ...");
        if (fileId == null) {
            uploadData(fileName);
        } else {
            openFileAndUpload(fileId.asDriveFile(), fileName);
        }
    }

    /**
     * Inserts one row into T28 inside a transaction, with C25 set to the current time in
     * milliseconds. An insert error is swallowed and the row rolls back, because
     * setTransactionSuccessful is skipped. The badge refresh is posted either way.
     */
    protected void recordBackup(String title, String fileName) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("C25", System.currentTimeMillis());
            values.put("L27", 1);
            values.put("C8", title);
            values.put("L23", fileName);
            values.put("L20", NotificationAction.AUTOBACKUP.getValue());

            db.insert("T28", null, values);

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateNotificationBadge();
                }
            });
        }
    }

    /**
     * The second argument becomes queryFolder's MIME type filter.
     */
    public void searchFolder(String folderName, String backupFile, DriveFolder parent) {
        updateProgressMessage(activity.getString(R.string.folder_search));
        queryFolder(folderName, backupFile, parent);
    }

    /**
     * With isFile true, folderId is searched for a file of this name, which is then replaced. With
     * isFile false, a new file is created directly.
     */
    public void upload(String fileName, boolean isFile) {
        updateProgressMessage(activity.getString(R.string.uploading));
        if (isFile) {
            uploadToRoot(fileName);
        } else {
            uploadData(fileName);
        }
    }

    /**
     * Searches the children of folderId by name only, so folderId must already be set.
     */
    protected void uploadToRoot(String fileName) {
        queryFolder(fileName, null, folderId.asDriveFolder());
    }

    /**
     * Creates a new dialog on each call. Silent runs never create one, which is why the helpers
     * that use it check silent.
     */
    protected void showProgress() {
        if (!silent) {
            progressDialog = new ProgressDialog(activity);
            String uploadTo = activity.getString(R.string.upload);
            progressDialog.setTitle(uploadTo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(1);
            progressDialog.setProgress(0);
            progressDialog.setMessage(activity.getString(R.string.in_progress) + " ...");
            progressDialog.show();
        }
    }

    /**
     * Creates folderName under the Drive root, stores its id in folderId and calls onFolderReady.
     * A failure shows a fixed connection error.
     */
    public void createFolder(final String folderName) {
        updateProgressMessage(activity.getString(R.string.creating));
        driveClient.getRootFolder()
                .continueWithTask(new Continuation<DriveFolder, Task<DriveFolder>>() {
                    @Override
                    public Task<DriveFolder> then(Task<DriveFolder> continuation) {
                        DriveFolder root = continuation.getResult();
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(folderName)
                                .build();
                        return driveClient.createFolder(root, changeSet);
                    }
                })
                .addOnSuccessListener(activity, new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        folderId = driveFolder.getDriveId();
                        onFolderReady();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        showError("Error connection to Google Drive.");
                    }
                });
    }

    protected void connect() {
        HashSet<Scope> scopes = activity.getDriveScopes();

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // With no signed-in account, or an account missing any required scope, sign-in is
        // requested and this run ends.
        if (signInAccount == null || !signInAccount.getGrantedScopes().containsAll(scopes)) {
            activity.requestDriveSignIn();
            return;
        }

        // The dialog is created before initDriveClients so that startSync and later steps can
        // update it.
        showProgress();
        initDriveClients(signInAccount);
    }

    protected void showError(final String message) {
        // Uses a fixed 999 ms delay before the dialog is dismissed.
        showMessage(message, 999);
    }

    protected void updateProgressMessage(final String message) {
        if (!silent) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(message);
                }
            });
        }
    }

    protected void hideProgress() {
        if (!silent) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }
}
