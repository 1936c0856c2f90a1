/*
 * Runs a Drive-based sync with every enabled peer recorded in T26. startSync reads T26 to set
 * deviceId and fill both stacks, then starts a thread that calls resolveDriveId with the folder
 * name, and proceed then starts processQueue. processQueue pops one target per step, each peer's
 * download before its upload, and every step ends by calling processQueue again, directly or
 * through onFileDone after uploadFile. Each step builds a fresh SyncPageFragment as a helper:
 * downloads feed the file's records to dispatchTable, and uploads take their payload from
 * getHandler. When both stacks are empty, the final branch reports success and notifies the
 * listener, the dashboard and alarmService.
 */
package com.beldetec.money.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.AppConfig;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.alarm.AlarmService;
import com.beldetec.money.dashboard.DashboardFragment;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-way sync with each enabled peer through per-pair ZIP files in one Drive folder. With this
 * device "A" and peer "B", upload writes "AB.zip". Download reads "BA.zip" and renames it
 * "okBA.zip" once applied.
 */
public class DrivePeerSync extends DriveSyncBase {

    /**
     * One peer to sync: folderName holds the peer's L36 value, which both file names are built
     * from, and overwrite holds its M10 flag, which reaches the helper fragment through
     * setAuthorized.
     */
    public static final class SyncTarget {
        public boolean overwrite;
        public String folderName;

        public SyncTarget(String folderName, boolean overwrite) {
            this.overwrite = overwrite;
            this.folderName = folderName;
        }
    }

    /**
     * Both stacks get one entry per peer in the same order and are popped LIFO. With peers B then
     * C, the run is: download C, upload C, download B, upload B.
     */
    private final Stack<SyncTarget> downloadQueue = new Stack<>();
    private final Stack<SyncTarget> uploadQueue = new Stack<>();

    /**
     * Set by startSync from the T26 row with L39 = 1; every file name and the dvc check compare
     * against it, so it must be set before the queue runs.
     */
    private String deviceId = null;
    /**
     * Optional; when set, its stopIfIdle is called once both stacks are empty.
     */
    private AlarmService alarmService;

    /**
     * Reads the peer's file for this device, applies it, then continues the queue. A missing file,
     * a failed read or a failed parse only skips the target, unless the error is rethrown as
     * described below.
     */
    private void downloadDevice(String folderName, boolean overwrite) {
        // This is the file the peer wrote for this device: the peer name first, then this
        // deviceId.
        String fileName = folderName + deviceId + ".zip";
        // A null id means no file with this name was found, and the target is skipped.
        String deviceFileId = findFileId(fileName);
        if (deviceFileId != null) {
            String deviceContent = null;
            try {
                deviceContent = this.driveService.readFileContent(deviceFileId);
            } catch (Exception e) {
                if (this.mainActivity != null) {
                    this.mainActivity.showToastOnUi("DOWNLOADING ERROR: " + e.getClass().getSimpleName() + " - " + e.getMessage());
                    // With logging enabled and an activity present, the error is rethrown and the
                    // queue stops here. Otherwise the next target is processed.
                    if (AppConfig.isLoggingEnabled()) {
                        throw new RuntimeException(e);
                    }
                }
            }
            if (deviceContent != null) {
                // The helper fragment is made for this file only and never shown; its setters give
                // it the activity, the context, this device id as local address, the peer id and
                // the overwrite flag.
                SyncPageFragment syncFragment = new SyncPageFragment();
                syncFragment.setMainActivity(this.mainActivity);
                syncFragment.setContext(this.context);
                syncFragment.setLocalAddress(deviceId);
                syncFragment.setCurrentId(folderName);
                syncFragment.setAuthorized(overwrite);
                try {
                    // Expected shape: an object with "dvc", which must equal this deviceId, and
                    // "dt", an array of table objects. A missing key makes getString or
                    // getJSONArray throw, and that lands in the catch below.
                    JSONObject deviceDataJson = new JSONObject(deviceContent);
                    String sendingDeviceId = deviceDataJson.getString("dvc");
                    // Records apply only when the payload's dvc equals this deviceId. Otherwise
                    // the file keeps its name and is read again on the next run.
                    if (this.deviceId.equals(sendingDeviceId)) {
                        JSONArray deviceData = deviceDataJson.getJSONArray("dt");
                        for (int k = 0; k < deviceData.length(); k++) {
                            // Tables are dispatched in array order; if one throws, the remaining
                            // tables and the rename are skipped, and tables dispatched earlier are
                            // not undone here.
                            syncFragment.dispatchTable(deviceData.getJSONObject(k));
                        }
                        // The "ok" prefix marks the file as consumed. The peer's uploadDevice
                        // deletes its "ok" copies before writing again.
                        driveService.updateFileName(deviceFileId, "ok" + fileName);
                    }
                } catch (Exception e2) {
                    if (this.mainActivity != null) {
                        this.mainActivity.showToastOnUi("PARSING ERROR: " + e2.getMessage());
                        if (AppConfig.isLoggingEnabled()) {
                            throw new RuntimeException(e2);
                        }
                    }
                }
            }
            // The return keeps the found path from reaching the second processQueue call below, so
            // each path continues the queue exactly once.
            processQueue();
            return;
        }
        processQueue();
    }

    /**
     * Writes this device's changes for one peer as deviceId + folderName + ".zip" and uploads
     * them, after deleting the copies the peer has already renamed with "ok". A null payload, or a
     * null buffer after compression, skips the upload and continues the queue directly; otherwise
     * uploadFile continues it through onFileDone.
     */
    private void uploadDevice(String folderName, boolean overwrite) {
        try {
            // The search is limited to the folder whose id is driveId, and each match is deleted
            // by the value under its "drive_id" key.
            ArrayList<ContentValues> deviceFiles = searchFiles("ok" + deviceId + folderName + ".zip", null, this.driveId);
            if (deviceFiles != null) {
                for (ContentValues values : deviceFiles) {
                    driveService.deleteFile(values.getAsString("drive_id"));
                }
            }
            SyncPageFragment syncFragment = new SyncPageFragment();
            syncFragment.setMainActivity(this.mainActivity);
            syncFragment.setContext(this.context);
            syncFragment.setLocalAddress(deviceId);
            syncFragment.setCurrentId(folderName);
            syncFragment.setAuthorized(overwrite);
            // getHandler builds the text payload for this peer; a null result skips the upload.
            String devData = syncFragment.getHandler(folderName);
            if (devData != null) {
                // getBytes(String) declares UnsupportedEncodingException, although UTF-8 is always
                // supported.
                byte[] con = devData.getBytes("UTF-8");
                // buffer is the shared field that compressBuffer works on, so the payload is
                // loaded into it first; a null buffer afterwards counts as a failed compression.
                this.buffer = new ByteArrayOutputStream(con.length);
                this.buffer.write(con, 0, con.length);
                // The ZIP entry is named without ".zip"; only the Drive file name adds it.
                compressBuffer(deviceId + folderName);
                if (this.buffer != null) {
                    uploadFile(deviceId + folderName + ".zip", true);
                } else {
                    processQueue();
                }
            } else {
                processQueue();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Uploads and downloads alternate until both queues are empty.
    private void processQueue() {
        // Every branch ends in a call chain that returns here (uploadFile to onFileDone,
        // downloadDevice, resolveDriveId to proceed). The call stack therefore grows with the
        // number of targets until both queues drain.
        if (this.uploadQueue.size() > this.downloadQueue.size()) {
            SyncTarget target = this.uploadQueue.pop();
            // When upload is off, the popped target is dropped and the next one is taken.
            if (this.upload) {
                if (this.mainActivity != null) {
                    setMessage(this.mainActivity.getString(R.string.uploading));
                }
                uploadDevice(target.folderName, target.overwrite);
                return;
            }
            processQueue();
            return;
        } else if (this.downloadQueue.size() > 0) {
            SyncTarget target2 = this.downloadQueue.pop();
            // A disabled download drops the target the same way a disabled upload does.
            if (this.download) {
                if (this.mainActivity != null) {
                    setMessage(this.mainActivity.getString(R.string.downloading));
                }
                downloadDevice(target2.folderName, target2.overwrite);
                return;
            }
            processQueue();
            return;
        } else {
            // Reached once, after both queues are empty. It shows the final message, refreshes the
            // dashboard through both listener and the activity's current fragment, then lets the
            // alarm service stop.
            if (this.mainActivity != null) {
                showMessageAndDismiss(this.mainActivity.getString(R.string.done_successfully));
            }
            // The listener is called only when mainActivity is also present, because
            // mainActivity's runOnUiThread carries the call to the UI thread.
            if (this.listener != null && this.mainActivity != null) {
                this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DrivePeerSync.this.listener.isTrashLearned();
                    }
                });
            }
            // activity is a separate field from mainActivity; the dashboard's isTrashLearned runs
            // only when a DashboardFragment is the current fragment.
            if (this.activity != null) {
                final ActivityHost fragment = this.activity.getCurrentFragment();
                if (fragment != null && (fragment instanceof DashboardFragment)) {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DashboardFragment) fragment).isTrashLearned();
                        }
                    });
                }
            }
            if (this.alarmService != null) {
                this.alarmService.stopIfIdle();
                return;
            }
            return;
        }
    }

    private String getSyncFolderName() {
        // The Drive folder name comes from preference S85, or "HandyMoneySync" when it is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("S85", "HandyMoneySync");
    }

    public void setAlarmService(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    /**
     * Called once resolveDriveId has finished, to take the first step of the queue.
     */
    @Override
    protected void proceed() {
        processQueue();
    }

    /**
     * Called after an upload finishes, to take the next target.
     */
    @Override
    protected void onFileDone() {
        processQueue();
    }

    @Override
    protected void startSync() {
        // The row with L39 = 1 names this device, and other rows with L27 = 1 become peers.
        // Without an L39 row, deviceId stays null.
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query(
                "T26", null, null, null, null, null, null);
        // A null cursor or an empty T26 leaves both stacks empty, which leads to the no-devices
        // branch below.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean isThisDevice = cursor.getInt(cursor.getColumnIndex("L39")) == 1;
                    boolean syncEnabled = cursor.getInt(cursor.getColumnIndex("L27")) == 1;
                    boolean overwrite = cursor.getInt(cursor.getColumnIndex("M10")) == 1;
                    String deviceName = cursor.getString(cursor.getColumnIndex("L36"));
                    // The row for this device is never queued, even when its L27 is also 1.
                    if (isThisDevice) {
                        this.deviceId = deviceName;
                    } else if (syncEnabled) {
                        this.downloadQueue.add(new SyncTarget(deviceName, overwrite));
                        this.uploadQueue.add(new SyncTarget(deviceName, overwrite));
                    }
                }
            }
            cursor.close();
        }
        // Both queues always have the same size, so checking downloads covers uploads too. The
        // whole chain from resolveDriveId on runs on this new thread.
        if (this.downloadQueue.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DrivePeerSync.this.resolveDriveId(DrivePeerSync.this.getSyncFolderName(), null, null);
                }
            }).start();
        } else {
            // With no peers nothing runs in the background: the progress dialog closes at once and
            // a short toast says there are no devices.
            dismissProgressDialog();
            if (this.mainActivity != null) {
                this.mainActivity.showShortToast(this.mainActivity.getString(R.string.no_devices_to_sync));
            }
        }
    }
}
