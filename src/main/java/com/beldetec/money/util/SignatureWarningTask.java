/*
 * Holds an activity and an ask flag fixed at construction. run either shows the toast at once or
 * posts the dialog to the UI thread.
 */
package com.beldetec.money.util;

import android.support.v7.app.AlertDialog;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;

/**
 * Started on its own thread when a signature, tamper, debug or emulator check fails. It only warns
 * the user, on the UI thread: with ask set by a dialog the user must acknowledge, otherwise by a
 * toast. It changes no setting and no check result.
 */
public class SignatureWarningTask implements Runnable {

    private final PinLockActivity activity;

    private final boolean ask;

    /**
     * The one-argument form never asks; it only shows the toast.
     */
    public SignatureWarningTask(final PinLockActivity activity) {
        this(activity, false);
    }

    public SignatureWarningTask(final PinLockActivity activity, final boolean ask) {
        this.activity = activity;
        this.ask = ask;
    }

    @Override
    public void run() {
        if (!ask) {
            // The toast path calls showToastSafe directly from whichever thread runs this task,
            // without runOnUiThread.
            BaseActivity.showToastSafe(activity, activity.getString(R.string.access_denied_error), true);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is checked inside the posted runnable because the activity can finish
                // between posting and running. Showing a dialog on a finished activity fails.
                if (!activity.isFinishingOrDestroyed()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.error_occurred)
                            .setMessage(R.string.access_denied_error)
                            .setPositiveButton(R.string.ok_btn, null)
                            .show();
                }
            }
        });
    }
}
