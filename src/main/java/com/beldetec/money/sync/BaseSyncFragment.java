/*
 * Connects the SyncSender chain to the page: each protocol callback is passed to one send or
 * receive step, and startSync picks the normal or the initial sync for the current peer. busy is
 * set when a sync starts here and cleared only after the peer's reply finishes, and the page's
 * sync button checks it before starting again.
 */
package com.beldetec.money.sync;

import android.database.Cursor;
import android.widget.TextView;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;

/**
 * Joins the sync chain to its page: the hooks SyncFragment, SyncReceiver and SyncSender leave open,
 * and the start of a sync with the connected peer. The exchange: the side that starts sends its
 * changes and then "SWR"; the peer sends its own and then "SRF"; the starter sends its marks and
 * "SF". Every data packet ("wn") is answered with "MRWN", which moves the sender's queue on.
 */
public abstract class BaseSyncFragment extends SyncSender {

    protected boolean busy = false; // a sync started here is under way

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sends the changes to the connected peer. The first exchange with a peer (no T25 marks for
     * it yet) runs the initial sync of the catalogs and settings.
     */
    protected void startSync(boolean sendAll) {
        // With no connection under way nothing starts, and busy and sendAll keep their old values.
        if (!connection.isConnecting()) {
            showMessage(getString(R.string.connect_device_first_notification));
            return;
        }
        this.sendAll = sendAll;
        busy = true;
        // Only the count of T25 rows whose L36 equals currentId matters, so just the id column is
        // read; the cursor is closed before either sync begins.
        Cursor marks = HandyApplication.getDatabase().getReadableDatabase().query("T25", new String[]{"id"},
                "L36 = ?", new String[]{String.valueOf(currentId)}, null, null, null);
        boolean known = marks.getCount() > 0;
        marks.close();
        if (known) {
            startSyncThread(false);
        } else {
            startInitialSync();
        }
    }

    /**
     * After T26 changed: shows the master device (the last row with L37 = 1).
     */
    @Override
    protected void refreshUi() {
        // The status text lives in the view, so a call arriving after the view is gone does
        // nothing.
        if (getView() == null) {
            return;
        }
        Cursor devices = HandyApplication.getDatabase().getReadableDatabase().query("T26", null,
                "L37 = ?", new String[]{"1"}, null, null, null);
        // With no master row, moveToLast is false and masterName and masterId keep their previous
        // values.
        if (devices.moveToLast()) {
            masterName = devices.getString(devices.getColumnIndex("C8"));
            masterId = devices.getString(devices.getColumnIndex("L36"));
        }
        devices.close();
        TextView connectStatus = (TextView) getView().findViewById(R.id.connect_status);
        connectStatus.setText(String.format(getString(R.string.master_device_is), masterName));
    }

    // "SWR": the peer has sent its changes and waits for ours
    @Override
    protected void isTrashLearned() {
        respondToSync();
    }

    // "MRWN": the peer has taken the last packet
    @Override
    protected void onContinueRequested() {
        checkQueue();
    }

    // a data packet is saved: ask the peer for the next one
    @Override
    protected void onReceiveFinished() {
        sendNotifyMessage();
    }

    // "SRF": the peer's reply is complete
    @Override
    protected void onReceiveFailed() {
        // busy is cleared only after finishSync returns, so the sync button stays blocked during
        // the wrap-up.
        finishSync();
        busy = false;
    }

    // a packet was too big for the connection
    @Override
    public void onSendFailed() {
        reduceDocSize();
    }
}
