/*
 * Turns the scheduled alarm broadcast into a start of AlarmService with action "B". The receiver
 * does no work itself, and nothing from the received intent is passed on to the service.
 */
package com.beldetec.money.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that AlarmService.setAlarm schedules (request 777) and starts the service
 * with action "B": a pass that posts the due notifications and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmService.class);
        service.setAction("B");
        context.startService(service);
    }
}
