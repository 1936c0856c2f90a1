/*
 * Runs the interactive side of a nearby-device sync: it handles discovery and connection callbacks
 * from a NearbyConnection, shows status text and a log list in the fragment's view, and asks the
 * user whether a peer is trusted. An incoming request's payload, split on ";,;", is checked
 * against remoteName and masterId to decide whether connecting is allowed and whether this is a
 * first pairing. Accepted pairings are written to table T26 inside a transaction before the
 * connection is accepted, and onPayloadReceived later sets currentId and authorized from a prompt
 * or a stored T26 row.
 */
package com.beldetec.money.sync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract only because refreshUi is left to subclasses; as the NearbyCallbacks receiver, most
 * public methods run when the connection layer reports an event.
 */
public abstract class SyncFragment extends BaseFragment implements NearbyCallbacks {
    protected Context context;
    protected MainActivity mainActivity;
    protected NearbyConnection connection;
    protected static final int colorBlue = Color.rgb(43, 86, 154);
    protected static final int colorGreen = Color.rgb(33, 115, 69);
    protected static final int colorRed = Color.rgb(218, 67, 54);

    /**
     * activateSync advertises only when this is above 1, that is wifi or ethernet.
     */
    protected int networkType = 0;  // 0 = offline, 1 = mobile, 2 = wifi, 3 = ethernet
    protected String localAddress;
    /**
     * The "0" defaults count as blank for isBlank and as not receiving for isReceiving, so both
     * mean no peer or master is known yet.
     */
    protected String masterId = "0";
    protected String currentId = "0";
    protected LinearLayout logContainer;
    protected boolean authorized = false;

    protected String remoteName;
    protected String masterName = "0"; // how the master device name is identified locally
    /**
     * Passed unchanged into startConnection; nothing in this class assigns it.
     */
    protected String pendingAddress = null;
    protected int logLimit = 20;
    protected DeviceChooserDialog deviceDialog;

    protected boolean status = false;
    protected String deviceName;

    @Override
    public boolean isReceiving() {
        // True once a peer id has been stored; null, empty and the "0" default all count as not
        // receiving.
        return (currentId != null && !"".equals(currentId) && !"0".equals(currentId));
    }

    protected void showNetworkStatus(View view) {

        TextView txtNetworkStatus = (TextView) view.findViewById(R.id.networkStatus);
        // Any value outside 1 to 3, including the 0 default, takes the default branch and shows
        // red offline text.
        switch (networkType) {
            default: // off
                txtNetworkStatus.setText(R.string.connection_status_offline);
                txtNetworkStatus.setTextColor(colorRed);
                break;
            case 1: // cellular
                txtNetworkStatus.setText(R.string.connection_status_mobile);
                txtNetworkStatus.setTextColor(colorBlue);
                break;
            case 2: // wifi
                txtNetworkStatus.setText(R.string.connection_status_wifi);
                txtNetworkStatus.setTextColor(colorGreen);
                break;
            case 3: // ethernet
                txtNetworkStatus.setText(R.string.connection_status_ethernet);
                txtNetworkStatus.setTextColor(colorGreen);
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    protected void updateNetworkStatus(View view) {
        // Re-reads the connection type before drawing, so activateSync decides on a current value
        // rather than the one cached from an earlier call.
        networkType = getConnectionType();
        showNetworkStatus(view);
    }

    protected abstract void refreshUi();

    /**
     * The lookup is done on the UI thread; the second null check inside run covers two posts
     * queued before either of them ran.
     */
    protected void ensureLogContainer() {
        if (logContainer == null && this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (logContainer == null)
                logContainer = (LinearLayout)SyncFragment.this.getView().findViewById(R.id.logs);
                }
                });
        }
    }

    @Override
    public void onDiscoverySuccess() {
        // Returns early when there is no live activity, so a late callback does not try to update
        // a fragment whose activity is finishing.
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(getString(R.string.searching_devices));
        txtConnectStatus.setTextColor(colorGreen);
    }

    @Override
    public void onDiscoveryFailed() {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        // A millisecond timestamp is appended so repeated failures visibly change the label
        // instead of showing identical text.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", AppUtils.getCurrentLocale());
        txtConnectStatus.setText(getString(R.string.in_progress) + " " + sdf.format(new Date()));
        txtConnectStatus.setTextColor(colorBlue);
    }

    /**
     * Despite its name, this ends by calling connectAndDiscover, so it restarts discovery:
     * discovery is stopped only when the connection reports available, the device list is cleared,
     * and the status shows in-progress.
     */
    protected void stopSync() {
        if (connection.isAvailable()) {
            connection.stopDiscovery();
            TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
            txtActive.setText(getString(R.string.stopped));
            txtActive.setTextColor(colorBlue);
        }
        // The list is reset only while the chooser is hidden, so the rows are not emptied under a
        // user who is picking a device.
        if(deviceDialog != null && !deviceDialog.isShowing())
        deviceDialog.resetAdapter();
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(getString(R.string.in_progress));
        txtConnectStatus.setTextColor(colorBlue);
        connection.connectAndDiscover();
    }

    @Override
    public void onRequestSuccess() {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
        txtActive.setText(getString(R.string.activated));
        txtActive.setTextColor(colorGreen);
    }

    @Override
    public void onNotReady() {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", AppUtils.getCurrentLocale());
        txtActive.setText(getString(R.string.in_progress) + " " + sdf.format(new Date()));
        txtActive.setTextColor(colorBlue);
    }

    protected void activateSync() {
        // Advertising is stopped first and restarted below only when the network check passes;
        // otherwise it stays off.
        connection.stopAdvertising();
        updateNetworkStatus(getView());
        // Example: networkType 2 (wifi) or 3 (ethernet) advertises under deviceName; 1 (mobile) or
        // 0 shows the red offline text.
        if (networkType > 1) {
            TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
            txtActive.setText(getString(R.string.in_progress));
            txtActive.setTextColor(colorBlue);
            connection.connectAndStartAdvertising(deviceName);
        } else {
            TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
            txtActive.setText(getString(R.string.connection_status_offline));
            txtActive.setTextColor(colorRed);
        }
    }


    protected void scrollLogToBottom() {
        // Locks on the fragment like the other log methods, but the scroll itself runs later on
        // the UI thread, so the lock only orders the posting.
        synchronized (this) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ScrollView mScrollView = (ScrollView) getView().findViewById(R.id.logs_wrapper);
                        // Posting to the ScrollView defers fullScroll until its pending layout
                        // pass, so a row just appended by addLogRow is inside the scroll range.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Returns 0 for a missing key instead of unboxing a null Long, which would throw.
     */
    protected long getLongValue(android.support.v4.util.ArrayMap<String, Long> values, String key) {
        if (values.containsKey(key))
            return values.get(key);
        return 0L;
    }

    /**
     * Writes the error in red into the status field of the newest log row; with no activity it
     * falls back to a toast on the application context, and with an empty log nothing is shown.
     */
    protected void logError(final String error) {
        synchronized (this) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(SyncFragment.this.logContainer == null)
                            SyncFragment.this.logContainer = (LinearLayout) getView().findViewById(R.id.logs);

                        // getChildAt returns null for index -1 when the log has no rows, which the
                        // null check below handles.
                        View v = SyncFragment.this.logContainer.getChildAt(logContainer.getChildCount() - 1);
                        if (v != null) {
                            TextView txtStatus = (TextView) v.findViewById(R.id.status);
                            txtStatus.setText(error);
                            txtStatus.setTextColor(colorRed);
                        }
                    }
                });
            } else {
                BaseActivity.showCustomToast(HandyApplication.getAppContext(), error, true, false);
            }
        }
    }



    /**
     * Replaces the status text of the newest row rather than adding a row; use addLogRow or
     * logResource for a new line.
     */
    protected void logMessage(String message) {
        setLogStatus(message,  null);
    }

    /**
     * getString is called only while an activity is attached, so a detached fragment drops the
     * message instead of failing to resolve it.
     */
    protected void logResource(final int message) {
        synchronized (this) {
            if (getActivity() != null) {
                addLogRow(getString(message));
            }
        }
    }

    protected void addLogRow(final String msg) {

        synchronized (this) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View rowView;
                        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
                        // Inflated with a null parent and then appended last, which makes it the
                        // row that setLogStatus and logError target next.
                        rowView = inflater.inflate(R.layout.sync_log_row, null);
                        TextView txtLog = (TextView) rowView.findViewById(R.id.work);
                        txtLog.setText(msg);
                        if(SyncFragment.this.logContainer == null)
                            SyncFragment.this.logContainer = (LinearLayout) getView().findViewById(R.id.logs);

                        SyncFragment.this.logContainer.addView(rowView);
                    }
                });
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * A null rowView means the newest row in the log; with no rows at all the message is dropped.
     */
    protected void setLogStatus(final String msg, final View rowView) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(SyncFragment.this.logContainer == null)
                        SyncFragment.this.logContainer = (LinearLayout) getView().findViewById(R.id.logs);
                    View v = rowView;
                    if (v == null) {
                        v = SyncFragment.this.logContainer.getChildAt(SyncFragment.this.logContainer.getChildCount() - 1);
                    }
                    if (v != null) {
                        TextView txtStatus = (TextView) v.findViewById(R.id.status);
                        txtStatus.setText(msg);
                    }
                }
            });
        }
    }

    /**
     * Shows the peer's reason after the declined label in red.
     */
    @Override
    public void onPeerRejected(String endpointId, String info) {
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(getString(R.string.declined) + ", " + info);
        txtConnectStatus.setTextColor(colorRed);

    }

    /**
     * Clears the log, decodes the payload as UTF-8 and splits it on ";,;". A YATMM message stores
     * its second field as currentId and asks the user, recording the answer through
     * recordAuthorization; SMID does the same through insertLogEntry; any other text becomes
     * currentId whole, and the stored T26 row decides authorized. Empty or null data only updates
     * the status and clears the log.
     */
    @Override
    public void onPayloadReceived(String endpointId, final String info, byte[] data) {
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(info);
        txtConnectStatus.setTextColor(colorGreen);
        LinearLayout logContainer = (LinearLayout)getView().findViewById(R.id.logs);
        logContainer.removeAllViews();
        if (data != null && data.length > 0) {
            try {
                final String message = new String(data, "UTF-8");
                // Example: "SMID;,;abc" splits into ["SMID", "abc"], so currentId becomes "abc"; a
                // bare "SMID" has one item and returns with currentId unchanged.
                String[] items = message.split(";,;");
                // contains rather than startsWith, so the marker matches anywhere in the text;
                // YATMM is tested first, so a message holding both markers takes this branch.
                if(message.contains("YATMM")) {
                    if (items.length < 2) {
                        return;
                    }
                    currentId = items[1];
                    new AlertDialog.Builder(getMainActivity())
                            .setTitle(getString(R.string.device_authority))
                            .setMessage(R.string.it_is_my_device_txt)
                            .setCancelable(false)
                            .setNegativeButton(R.string.no_btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            authorized = false;
                                            recordAuthorization(info, 0);
                                        }
                                    })
                            .setPositiveButton(R.string.yes_btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            authorized = true;
                                            recordAuthorization(info, 1);
                                        }
                                    }).create().show();
                } else if(message.contains("SMID")){
                    if (items.length < 2) {
                        return;
                    }
                    currentId = items[1];

                    new AlertDialog.Builder(getMainActivity())
                            .setTitle(getString(R.string.device_authority))
                            .setMessage(R.string.it_is_my_device_txt)
                            .setCancelable(false)
                            .setNegativeButton(R.string.no_btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            authorized = false;
                                            insertLogEntry(info, 0);
                                        }
                                    })
                            .setPositiveButton(R.string.yes_btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            authorized = true;
                                            insertLogEntry(info, 1);
                                        }
                                    }).create().show();
                } else {

                    // Example: a payload "xyz" with no marker sets currentId to "xyz" and looks it
                    // up in T26.
                    currentId = message;
                    isTrashLearned();

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first T26 row whose L36 equals currentId and sets authorized when its M10 column
     * is 1; with no such row authorized keeps its previous value.
     */
    private void isTrashLearned() {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String selection = "L36" + " = ? ";
        Cursor c = db.query("T26", null, selection, new String[]{String.valueOf(currentId)}, null, null, null);

        if (c != null){
            if (c.getCount() > 0) {
                c.moveToFirst();
                authorized = c.getInt(c.getColumnIndex("M10")) == 1;

            }
            c.close();
        }
    }

    /**
     * In one transaction, sets L37 to 1 on every T26 row whose L39 is '1', then inserts a row for
     * currentId holding the message and the 0 or 1 answer; refreshUi runs after the commit.
     */
    private void recordAuthorization(String message, int authorized) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + "T26" +
                    " SET " + "L37" + " =?" +
                    " WHERE " + "L39" + " = '1' ";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindLong(1, 1L);
            statement.execute();
            ContentValues values = new ContentValues();
             values.put("L36", currentId);
             values.put("C8", message);
             values.put("M10", authorized);
             db.insert("T26", null, values);

             db.setTransactionSuccessful();

        } finally {
            // endTransaction rolls back unless setTransactionSuccessful was reached, so an
            // exception leaves T26 as it was.
            db.endTransaction();
        }
        refreshUi();
    }

    /**
     * String.valueOf turns a null id into the text "null", so the selection argument itself is
     * never null.
     */
    protected Cursor queryById(String tableName, String id) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        String selection = "id = ?";
        return db.query(tableName, null, selection, new String[]{String.valueOf(id)}, null, null, null);
    }

    protected Cursor queryByC15(String tableName, String value) {
        return HandyApplication.getDatabase().getReadableDatabase().query(tableName, null, "C15 = ?",
                new String[]{String.valueOf(value)}, null, null, null);
    }

    protected boolean isBlank(String value){
        // "0" counts as blank alongside null and whitespace-only text, matching the "0" defaults
        // of masterId and currentId.
        return value == null || "0".equals(value) || "".equals(value.trim());
    }

    /**
     * Payload fields are read by position: [0] becomes currentId, and only when there are more
     * than four fields are [2], [3] and [4] taken as the peer's version, master id and name. The
     * version must equal remoteName before the master ids are compared; the result picks the
     * prompt text and whether a connect button is offered.
     */
    @Override
    public void onIncomingConnection(final String endpointId, final String deviceName, byte[] data){
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText("");
        String masterId = null;
        String myVersion = null;
        String myName = null;
        try {
            String myMessage = data != null ? new String(data, "UTF-8") : "";
            String[] dataArray = myMessage.split(";,;");
            // Null or empty data yields a single empty field, so currentId becomes empty; with
            // fewer than five fields myVersion stays null and the version check below refuses the
            // request.
            currentId = dataArray[0];
            if (dataArray.length > 4) {
                myVersion = dataArray[2];
                masterId = dataArray[3];
                myName = dataArray[4];
            }
        } catch (UnsupportedEncodingException e) {
            postError("ERROR: " + e.getMessage());
        }

        AlertDialog.Builder builder = null;
        String message = getString(R.string.connection_request);
        String connectMessage = null;
        boolean canConnect = true;
        boolean isSyncId = false;
        boolean isYatmm = false;

        // Worked cases with matching versions: local and peer master both blank gives a first
        // pairing with both flags set; local set but peer blank is refused as the wrong direction;
        // local blank but peer set gives a first pairing with only isSyncId; both set and equal
        // connects plainly; both set and different is refused.
        if(!isBlank(remoteName) && remoteName.equals(myVersion)){
            if (isBlank(this.masterId) && isBlank(masterId)) {
                connectMessage = String.format(getString(R.string.first_time_connect), deviceName, deviceName);
                isSyncId = true;
                isYatmm = true;
            } else if(!isBlank(this.masterId) && isBlank(masterId)) {
                connectMessage = String.format(getString(R.string.first_time_connect_wrong_direction),  deviceName);
                canConnect = false;
            } else if (isBlank(this.masterId)) {
                connectMessage = String.format(getString(R.string.first_time_connect),  deviceName, deviceName);
                isSyncId = true;
            } else if (isBlank(this.masterId) || this.masterId.equals(masterId)) { // all good
                connectMessage = deviceName + " " + getString(R.string.device_would_like_to_connect);
            } else {
                connectMessage = getString(R.string.different_masters_error);
                canConnect = false;
            }
        } else { // different versions
                connectMessage = String.format(getString(R.string.different_device_versions), remoteName, myVersion);
                canConnect = false;
        }

            builder = new AlertDialog.Builder(getMainActivity())
                    .setTitle(message)
                    .setMessage(connectMessage)
                    .setCancelable(false);


        // A connect button is added only when connecting is allowed, while the reject button is
        // always added and disconnects the endpoint.
        if(canConnect) {
            final boolean isYatmmFlag = isYatmm;
            final boolean isSyncIdFlag = isSyncId;
            final String otherMasterId = masterId;
            final String otherNameCopy = myName;
            builder.setPositiveButton(getString(R.string.connect_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A first pairing asks the trust question and goes through
                            // saveAndConnect; an already-known pairing accepts directly and takes
                            // authorized from the stored T26 row.
                            if (isSyncIdFlag) {
                                new AlertDialog.Builder(getMainActivity())
                                        .setTitle(getString(R.string.device_authority))
                                        .setMessage(R.string.it_is_my_device_txt)
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.no_btn,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        authorized = false;
                                                        saveAndConnect(otherMasterId, deviceName, otherNameCopy, endpointId, isYatmmFlag, isSyncIdFlag, 0);
                                                    }
                                                })
                                        .setPositiveButton(R.string.yes_btn,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        authorized = true;
                                                        saveAndConnect(otherMasterId, deviceName, otherNameCopy, endpointId, isYatmmFlag, isSyncIdFlag, 1);
                                                    }
                                                }).create().show();

                            } else {
                                // The reply prefixes localAddress with the YATMM or SMID marker,
                                // the same markers onPayloadReceived branches on.
                                connection.handleConnectionInitiated(endpointId, deviceName,
                                        isYatmmFlag ? "YATMM;,;" + localAddress : (isSyncIdFlag ? "SMID;,;" + localAddress : localAddress));
                                LinearLayout logContainer = (LinearLayout)getView().findViewById(R.id.logs);
                                logContainer.removeAllViews();
                                isTrashLearned();

                            }
                        }
                    });
        }
                builder.setNegativeButton(getString(R.string.reject_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                connection.disconnectFrom(endpointId);
                            }
                        });

        builder.create().show();
    }

    /**
     * Calls clearAllData(false), then in one transaction overwrites L36 and C8 on existing T26
     * rows with this device's address and name and inserts rows for the peer, updating masterId
     * and masterName. The connection is accepted only after the transaction ends.
     */
    private void saveAndConnect(String otherMasterId, String deviceName, String otherNameCopy, String endpointId, boolean isYatmmFlag, boolean isSyncMasterIdFlag, int authorization){

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {

            getMainActivity().clearAllData(false);

            // No WHERE clause, so every existing T26 row receives this device's address and name.
            String sql = "UPDATE " + "T26" +
                    " SET " + "L36" + " =? , " + "C8" + " =? ";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, localAddress);
            statement.bindString(2, this.deviceName);
            statement.execute();


            // Example: currentId "B", otherMasterId "C" inserts row B with the M10 answer plus row
            // C with L37 "1", and masterId becomes "C"; if otherMasterId is blank or "B", one row
            // B with L37 "1" is inserted and masterId becomes "B".
            if (!isBlank(otherMasterId) && !currentId.equals(otherMasterId)) {
                ContentValues values = new ContentValues();
                values.put("L36", currentId);
                values.put("C8", deviceName);
                values.put("M10", authorization);
                db.insert("T26", null, values);

                ContentValues masterValues = new ContentValues();
                masterValues.put("L36", otherMasterId);
                masterValues.put("L37", "1");
                masterValues.put("C8", otherNameCopy);
                db.insert("T26", null, masterValues);

                masterId = otherMasterId;
                masterName = otherNameCopy;
            } else {

                ContentValues values = new ContentValues();
                values.put("L36", currentId);
                values.put("L37", "1");
                values.put("M10", authorization);
                values.put("C8", deviceName);

                db.insert("T26", null, values);

                masterId = currentId;
                masterName = deviceName;
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

         // Runs after the transaction has ended, so the pairing rows are already stored when the
         // connection is accepted.
         connection.handleConnectionInitiated(endpointId, deviceName,
                 isYatmmFlag ? "YATMM;,;" + localAddress : (isSyncMasterIdFlag ? "SMID;,;" + localAddress : localAddress));
        LinearLayout logContainer = (LinearLayout)getView().findViewById(R.id.logs);
        logContainer.removeAllViews();
    }

    /**
     * Same insert as recordAuthorization but without first updating L37 on existing rows.
     */
    private void insertLogEntry(String message, int authorized){
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("L36", currentId);
            values.put("C8", message);
            values.put("M10", authorized);
            db.insert("T26", null, values);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        refreshUi();
    }



    @Override
    public void onEndpointFound(String endpointId, String serviceId, final String deviceName) {
        // The chooser is built once, on the first found endpoint while the activity is alive, and
        // is reused for later finds; its cancel button clears the list and stops advertising.
        if(this.deviceDialog == null && getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity()).setTitle(getString(R.string.devices_found))
                    .setCancelable(true).setNegativeButton(getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deviceDialog.dismissIfShowing();
                                deviceDialog.resetAdapter();
                                connection.stopAdvertising();
                            }
                        });
            this.deviceDialog = new DeviceChooserDialog(getMainActivity(), builder,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Guards the tapped index against the list having shrunk through
                            // removeDevice while the dialog was open.
                            if (deviceDialog.hasIndex(item)) {
                               sendSyncRequest(deviceDialog.getAddress(item), deviceDialog.getDeviceName(item));
                            }
                            deviceDialog.dismissIfShowing();
                        }
                    });
        }
        // Still null when the activity was gone at the first find, in which case the endpoint is
        // dropped.
        if (deviceDialog == null) return;
        // The endpoint id is stored as the address that sendSyncRequest later receives.
        deviceDialog.addDevice(deviceName, endpointId);
        deviceDialog.show();

    }

    private void sendSyncRequest(String address, String deviceName){
        // Sends this device's own name, the chosen endpoint and its name, and pendingAddress.
        connection.startConnection(this.deviceName, address, deviceName, pendingAddress);
    }

    @Override
    public void onEndpointLost(String endpointId) {
        if(this.deviceDialog != null)
            this.deviceDialog.removeDevice(endpointId);
        getMainActivity().addNotification("Endpoint lost :(");
    }

    @Override
    public void onDiscoveryError(String error) {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(getString(R.string.error_occurred));
        txtConnectStatus.setTextColor(colorRed);
        showError(error);
    }

    @Override
    public void onConnecting(String info) {

        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(info);
        txtConnectStatus.setTextColor(colorGreen);
    }

    @Override
    public void onConnectionError(String info) {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtActive = (TextView) getView().findViewById(R.id.activation_status);
        txtActive.setText(getString(R.string.error_occurred));
        txtActive.setTextColor(colorRed);
        showError(info);
    }

    protected boolean hasLocalPrefix(String value){
        return value.startsWith(localAddress);
    }

    protected String prefixWithId(String value){
        // Prefixes with currentId, not localAddress; example: currentId "B" and value "42" give
        // "B:42".
        return this.currentId + ":" + value;
    }

    /**
     * Drops everything up to and including the first colon, so "B:42" gives "42"; text with no
     * colon has indexOf -1 and comes back unchanged.
     */
    protected String stripPrefix(String value){
        return value.substring(value.indexOf(":") + 1);
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * localAddress, currentId and deviceName are read by the connection callbacks, so they need to
     * be set before a connection starts.
     */
    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    @Override
    public void onDisconnected(String endpointId) {
        if(getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) return;
        TextView txtConnectStatus = (TextView) getView().findViewById(R.id.connect_status);
        txtConnectStatus.setText(getString(R.string.disconnected));
        txtConnectStatus.setTextColor(colorRed);
    }
}
