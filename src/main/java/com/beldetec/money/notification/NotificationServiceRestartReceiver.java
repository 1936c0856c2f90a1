/*
 * Starts NotificationService for every broadcast it receives, but only while preference I42 is
 * true; it counts as false when unset.
 */
package com.beldetec.money.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldetec.money.BaseActivity;

/**
 * We try to keep NLS alive
 */

public class NotificationServiceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BaseActivity.getDefaultPrefs().getBoolean("I42", false)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
