/*
 * Runs reminder alarms both as a started service and as a scheduled job; each entry point passes
 * an action string to handleAction, which rereads settings from the default preferences and
 * dispatches on it. Scheduling actions scan the enabled reminder records for the earliest upcoming
 * time, arm one AlarmManager broadcast to AlarmReceiver, and save that time under S82.
 * Notification-button actions update a task or reminder row in the chosen database inside a
 * transaction, cancel the matching notification, and stop the service from a short-lived
 * background thread. The running and scheduled flags persist between calls and are reset only in
 * onCreate and onDestroy.
 */
package com.beldetec.money.alarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.beldetec.money.AppConfig;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.sync.DrivePeerSync;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.StatusBarUtils;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmService extends BaseAlarmJobService {
    /**
     * Set from preferences in handleAction: allowIdle picks a wakeup alarm and the idle-allowed
     * API, skipQuietHours shifts night alarms, and scheduled makes the B action arm its interval
     * alarm once per service instance.
     */
    private boolean allowIdle, skipQuietHours, scheduled;
    // Checks all records for due notifications, then stops the service
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started by the B action, and stopSelf comes only after
            // rescheduling, so an alarm is already armed when the service ends.
            rescheduleAll();
            AlarmService.this.stopSelf();
        }
    };

    /**
     * Returns the smallest positive time reported by nextAlarmTime over the enabled records, or 0
     * when none reports one. Example: results 0, 500, 300 leave the running value at 0, then
     * replace it with 500, then take min(500, 300) = 300.
     */
    private long deleteNotification(long now) {
        long nextAlarmTime = 0;
        ArrayList<ReminderRecord> recList = loadEnabledRecords();
        for (ReminderRecord rec : recList) {
            long ret = nextAlarmTime(rec, now);
            if (nextAlarmTime == 0) nextAlarmTime = ret;
            else if (ret > 0) nextAlarmTime = Math.min(nextAlarmTime, ret);
        }
        return nextAlarmTime;
    }

    private void markDone(long dbId, long taskId) {
        // A dbId of zero or less selects the application's default database, and a positive one
        // opens the instance for that id; the same choice is made in the other update methods.
        MoneyDatabase db = dbId > 0 ? MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), dbId) : HandyApplication.getDatabase();
        DashboardFragment.refreshAll = true;
        // B28 decides whether C24 and L22 are written along with the status, which shifts the
        // position of the id placeholder.
        boolean updateCompleted = BaseActivity.getDefaultPrefs().getBoolean("B28", false);
        SQLiteDatabase conn = db.getWritableDatabase();
        conn.beginTransaction();
        StringBuilder sqlBuf = new StringBuilder().append("UPDATE ").append("T12").append(" SET ").append("L13").append(" =?");
        if (updateCompleted) {
            sqlBuf.append(", ").append("C24").append(" =?,").append("L22").append(" =?");
        }
        // With B28 on this compiles "UPDATE T12 SET L13 =?, C24 =?,L22 =? WHERE id = ? " and needs
        // four bindings; with it off, "UPDATE T12 SET L13 =? WHERE id = ? " needs two.
        SQLiteStatement updateStatement = conn.compileStatement(sqlBuf.append(" WHERE ").append("id").append(" = ? ").toString());
        updateStatement.bindString(1, TaskStatusFilter.DONE.getCode());
        // The id is bound to index 4 or index 2 to match whichever statement was built above.
        if (updateCompleted) {
            updateStatement.bindLong(2, 1);
            updateStatement.bindLong(3, 0);
            updateStatement.bindLong(4, taskId);
        } else {
            updateStatement.bindLong(2, taskId);
        }
        updateStatement.execute();
        conn.setTransactionSuccessful();
        conn.endTransaction();
        //close notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both flags false select the task form of the notification id, so only that task's
        // notification is removed.
        notificationManager.cancel(notificationId(false, false, taskId));
    }

    private void markInactive(long dbId, long reminderId) {
        MoneyDatabase db = dbId > 0 ? MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), dbId) : HandyApplication.getDatabase();
        SQLiteDatabase conn = db.getWritableDatabase();
        conn.beginTransaction();
        // The string '0' is written to M20 for the one reminder row matched by id.
        StringBuilder sqlBuf = new StringBuilder().append("UPDATE ").append("T9").append(" SET ").append("M20").append(" = '0' ");
        SQLiteStatement updateStatement = conn.compileStatement(sqlBuf.append(" WHERE ").append("id").append(" = ? ").toString());
        updateStatement.bindLong(1, reminderId);
        updateStatement.execute();
        conn.setTransactionSuccessful();
        conn.endTransaction();
        //close notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The second flag true selects the reminder form of the id, the same one snoozeAlarm
        // cancels.
        notificationManager.cancel(notificationId(false, true, reminderId));
    }

    /**
     * Moves the task forward in whole days until it lies after the end of today, keeping its time
     * of day. Example: a task at 09:00 three days ago steps through each day up to 09:00 tomorrow.
     */
    private void rescheduleTask(long dbId, String tableName, long taskId, long taskTime) {
        long today = AppUtils.endOfDay(System.currentTimeMillis());
        while (taskTime <= today) {
            taskTime = AppUtils.addDays(taskTime, 1);
        }
        updateTaskTime(dbId, tableName, taskId, taskTime);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The first flag is true only for the T17 table, so the Q action and the T action cancel
        // different notification ids.
        notificationManager.cancel(notificationId("T17".equals(tableName), false, taskId));
    }

    /**
     * Pushes the reminder to its first occurrence after today, at the same time of day, and stores
     * that time in C99.
     */
    private void snoozeAlarm(long dbId, long reminderId, long reminderTime) {
        long today = AppUtils.endOfDay(System.currentTimeMillis());
        while (reminderTime <= today) {
            reminderTime = AppUtils.addDays(reminderTime, 1);
        }
        MoneyDatabase db = dbId > 0 ? MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), dbId) : HandyApplication.getDatabase();
        SQLiteDatabase conn = db.getWritableDatabase();
        conn.beginTransaction();
        // endTransaction in finally always closes the transaction; if the update throws, the
        // transaction is never marked successful, so it rolls back and the row is unchanged.
        try {
            StringBuilder sqlBuf = new StringBuilder().append("UPDATE ").append("T9").append(" SET ").append("C99").append(" =?");
            SQLiteStatement updateStatement = conn.compileStatement(sqlBuf.append(" WHERE ").append("id").append(" = ? ").toString());
            updateStatement.bindLong(1, reminderTime);
            updateStatement.bindLong(2, reminderId);
            updateStatement.execute();
            conn.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.endTransaction();
        }
        //close notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId(false, true, reminderId));
    }

    private void updateTaskTime(long dbId, String tableName, long taskId, long time) {
        MoneyDatabase db = dbId > 0 ? MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), dbId) : HandyApplication.getDatabase();
        SQLiteDatabase conn = db.getWritableDatabase();
        conn.beginTransaction();
        try {
            // The table name is concatenated into the SQL; the only callers in handleAction pass
            // "T12" or "T17".
            SQLiteStatement updateStatement = conn.compileStatement("UPDATE " + tableName + " SET L16 =? WHERE id = ? ");
            updateStatement.bindLong(1, time);
            updateStatement.bindLong(2, taskId);
            updateStatement.execute();
            conn.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.endTransaction();
        }
    }

    /**
     * Cancels the account's notification, then opens MainActivity with the account id and action
     * as extras; unlike the database actions, it does not stop the service.
     */
    private void storeSyncState(long accountId, String action) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId(true, false, accountId));
        // The status bar is collapsed only when EXPAND_STATUS_BAR is granted, so the launched
        // screen is not hidden behind the shade.
        if (AppUtils.hasPermission(getApplicationContext(), Manifest.permission.EXPAND_STATUS_BAR))
            StatusBarUtils.collapseStatusBar(getApplicationContext());
        Intent showIntent = new Intent();
        showIntent.setClass(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK discards the existing task, so MainActivity starts
        // fresh with these extras.
        showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showIntent.putExtra("MA4", accountId);
        showIntent.putExtra("MA5", action);
        startActivity(showIntent);
    }

    private void saveNextAlarmTime(long timestamp) {
        Context context = HandyApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously; scheduleNext reads S82 back to decide whether to keep a
        // pending alarm, and 0 means no alarm is set.
        prefs.edit().putLong("S82", timestamp).apply();
    }

    private void rescheduleTaskInBackground(long dbId, String tableName, long taskId, long reminderTime) {
        // Each background helper runs its database update off the calling thread and stops the
        // service when the work ends, even if a transaction was rolled back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                rescheduleTask(dbId, tableName, taskId, reminderTime);
                AlarmService.this.stopSelf();
            }
        }).start();
    }

    private void updateTimestamps(long dbId, long reminderId, long reminderTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                snoozeAlarm(dbId, reminderId, reminderTime);
                AlarmService.this.stopSelf();
            }
        }).start();
    }

    private void markInactiveInBackground(long dbId, long reminderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                markInactive(dbId, reminderId);
                AlarmService.this.stopSelf();
            }
        }).start();
    }

    private void setAlarm(long nextAlarmTime) {
        Context context = this;
        PendingIntent reminderIntent =
                PendingIntent.getBroadcast(context, 777, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //if allowed to wake when idle
        int type = AlarmManager.RTC_WAKEUP;
        // Without idle permission from S77, RTC is used, and an alarm falling while the device
        // sleeps is delivered at the next wake.
        if (!allowIdle) {
            type = AlarmManager.RTC;
        }
        long timeToPass = nextAlarmTime;
        // Two windows are checked: from end of day minus 4 hours to end of day plus 8 hours, and
        // from start of day to start of day plus 8 hours. With end of day at midnight, a 22:00
        // alarm moves to 08:00 the next morning, and a 03:00 alarm moves to 08:00 the same day.
        if (skipQuietHours) {
            long tod = AppUtils.endOfDay(nextAlarmTime);
            long todLow = AppUtils.addHours(tod, -4);
            long todHigh = AppUtils.addHours(tod, 8);
            long tom = AppUtils.startOfDay(nextAlarmTime);
            long tomStart = AppUtils.addHours(tom, 8);
            if (nextAlarmTime > todLow && nextAlarmTime < todHigh) {//late evening: move to next morning
                timeToPass = todHigh;
            } else if (nextAlarmTime >= tom && nextAlarmTime <= tomStart) {//early morning: move to 8 hours after start of day
                timeToPass = tomStart;
            }
        }
        if (AppConfig.isLoggingEnabled()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", AppUtils.getCurrentLocale());
            MainActivity.logMessage(getApplicationContext(), "Next alarm is set for " + sdf.format(new Date(timeToPass)), true);
        }
        // setAndAllowWhileIdle exists only from API 23, so older devices always use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (allowIdle) {
                alarmManager.setAndAllowWhileIdle(type, timeToPass, reminderIntent);
            } else {
                alarmManager.set(type, timeToPass, reminderIntent);
            }
        } else {
            alarmManager.set(type, timeToPass, reminderIntent);
        }
        // The adjusted time is saved, not the requested one, so S82 reflects when the alarm will
        // actually fire.
        saveNextAlarmTime(timeToPass);
    }

    /**
     * With an interval, arms an alarm at the current clock plus snoozeMinutes, or earlier when a
     * record is due sooner. Example: interval 15 at 10:00 gives 10:15, but a record due 10:05
     * gives 10:05. Note that now only feeds the record scan.
     */
    private void scheduleWithInterval(boolean checkNotifications, long now) {
        if (snoozeMinutes > 0) {
            long intervalTime = AppUtils.addMinutes(System.currentTimeMillis(), snoozeMinutes);
            if (checkNotifications) {
                long notifTime = deleteNotification(now);
                if (notifTime > 0) {
                    setAlarm(Math.min(intervalTime, notifTime));
                } else {
                    setAlarm(intervalTime);
                }
            } else {
                setAlarm(intervalTime);
            }
        } else if (checkNotifications) {
            scheduleNext(true);
        }
    }

    /**
     * Schedules the earliest record alarm, or clears S82 when there is none. With scan false, a
     * stored alarm is kept once the clock is within snoozeMinutes of it or past it. Example:
     * interval 15, stored 10:00, now 09:50; 09:50 is after 09:45, so 10:00 stays.
     */
    private void scheduleNext(boolean scan) {
        // Passing 0 as now lets nextAlarmTime use its own notion of the current time.
        long nextAlarmTime = deleteNotification(0);
        if (nextAlarmTime > 0) {//if next alarm exists
            if (!scan) {//keep the stored alarm if it falls within the reminder interval
                Context context = HandyApplication.getAppContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long curringTime = prefs.getLong("S82", 0);
                if (curringTime > 0 && System.currentTimeMillis() > curringTime - snoozeMinutes * 60000) {
                    nextAlarmTime = curringTime;
                }
            }
            // An alarm already in the past is moved to 10 seconds ahead instead. Example: found at
            // 09:58 while the clock reads 10:00 gives 10:00:10.
            if (nextAlarmTime < System.currentTimeMillis()) {
                nextAlarmTime = System.currentTimeMillis() + 10000;//10 seconds from now if found is already passed
            }
            setAlarm(nextAlarmTime);
        } else {
            saveNextAlarmTime(0);
        }
    }

    /**
     * The D action ends here: markDone sets the task's status to done on a background thread, then
     * the service stops.
     */
    private void showAlarmInBackground(long dbId, long taskId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                markDone(dbId, taskId);
                AlarmService.this.stopSelf();
            }
        }).start();
    }

    /**
     * Posts due task, reminder and payment notifications for every enabled record, then arms the
     * next alarm: the repeating interval alarm if anything was posted, otherwise the earliest
     * record time.
     */
    private void rescheduleAll() {
        // The colors are refreshed from resources before the notify calls run.
        overdueColor = ColorPickerBox.toHex(AppUtils.getAppColor(R.color.expense));
        upcomingColor = ColorPickerBox.toHex(AppUtils.getAppColor(R.color.balance));
        boolean checkMultiple;
        ArrayList<ReminderRecord> recList = loadEnabledRecords();
        // checkMultiple is true only when there is more than one enabled record.
        checkMultiple = recList.size() > 1;
        boolean tasksFound = false;
        boolean remindersFound = false;
        boolean paymentsFound = false;
        // The now passed on is one minute ahead, so items due within the next minute count as due
        // in this pass.
        long now = AppUtils.addMinutes(System.currentTimeMillis(), 1);
        // each kind is checked only until a record reports a notification
        for (ReminderRecord rec : recList) {
            tasksFound = tasksFound || notifyTasks(rec, checkMultiple, now);
            remindersFound = remindersFound || notifyReminders(rec, checkMultiple, now);
            paymentsFound = paymentsFound || notifyPayments(rec, checkMultiple, now);
        }
        if (!tasksFound && !remindersFound && !paymentsFound) {
            scheduleNext(true);
        } else scheduleWithInterval(true, now);
    }

    /**
     * Handles an action sent to the service or job.
     */
    public void handleAction(String action, Intent intent) {
        // Settings are reread on every call, so changes to the preferences take effect at the next
        // action without restarting the service.
        if (AppConfig.isLoggingEnabled()) {
            MainActivity.logMessage(getApplicationContext(), "Start service with action " + action, true);
        }
        // A null action, which onStartCommand passes for a null intent, or the
        // AppConfig.isTierAtLeast27 check failing, stops the service before any work.
        if (action == null || !AppConfig.isTierAtLeast27()) {
            stopSelf();
            return;
        }
        Context context = HandyApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A non-numeric S78 leaves snoozeMinutes at its previous value.
            snoozeMinutes = Integer.valueOf(prefs.getString("S78", String.valueOf(15)));
        } catch (Exception ex) {
            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
        }
        allowIdle = prefs.getBoolean("S77", false);
        vibrateEnabled2 = prefs.getBoolean("S80", false);
        actionsEnabled = prefs.getBoolean("S76", false);
        skipQuietHours = prefs.getBoolean("S79", true);
        soundUri = prefs.getString("S67", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        boolean isNseEnabled = prefs.getBoolean("S97", true);
        String dateFormat0 = AppUtils.stripWeekdayPrefix(AppUtils.shortenYear(prefs.getString("S11", "dd/MM/yyyy")));
        dateFormat = new SimpleDateFormat(dateFormat0, AppUtils.getCurrentLocale());
        String dateFormat1 = prefs.getString("S12", "dd/MM/yyyy HH:mm");
        fullDateFormat = new SimpleDateFormat(dateFormat1, AppUtils.getCurrentLocale());
        // Every branch except SY requires S97; with it off, only SY does anything.
        try {
            if (isNseEnabled && "A".equals(action)) {
                scheduleNext(true);
            } else if (isNseEnabled && "AAA".equals(action)) {
                scheduleNext(false);
            } else if (isNseEnabled && "D".equals(action)) {
                // This branch and the other extra-reading branches need a non-null intent;
                // onStartJob passes null, so through a job only A, AAA, B and SY work, and the
                // others throw into the catch below.
                showAlarmInBackground(intent.getLongExtra("X5", 0),
                        intent.getLongExtra("A7", 0));
            } else if (isNseEnabled && "Y3".equals(action)) {
                markInactiveInBackground(
                        intent.getLongExtra("X5", 0),
                        intent.getLongExtra("Y1", 0));
            } else if (isNseEnabled && "P".equals(action)) {
                storeSyncState(intent.getLongExtra("MA4", 0),
                        intent.getStringExtra("MA5"));
            } else if (isNseEnabled && "T".equals(action)) {
                rescheduleTaskInBackground(
                        intent.getLongExtra("X5", 0),
                        "T12",
                        intent.getLongExtra("A7", 0),
                        intent.getLongExtra("A8", 0));
                // The refresh flag is set on the calling thread while the background update may
                // still be running.
                DashboardFragment.refreshAll = true;
            } else if (isNseEnabled && "Y2".equals(action)) {
                updateTimestamps(
                        intent.getLongExtra("X5", 0),
                        intent.getLongExtra("Y1", 0),
                        intent.getLongExtra("A8", 0));
                DashboardFragment.refreshAll = true;
            } else if (isNseEnabled && "Q".equals(action)) {
                rescheduleTaskInBackground(
                        intent.getLongExtra("X5", 0),
                        "T17",
                        intent.getLongExtra("B7", 0),
                        intent.getLongExtra("A8", 0));
                DashboardFragment.refreshOnShow = true;
            } else if (isNseEnabled && "B".equals(action)) {
                // The first B per service instance starts a full rescan thread that ends with
                // stopSelf; a B arriving while running is still true only rearms the interval
                // alarm.
                if (!running) {//check flag and schedule next since the service can be stopped by system
                    running = true;
                    if (!scheduled) {
                        scheduled = true;
                        scheduleWithInterval(false, System.currentTimeMillis());
                    }
                    new Thread(finishRunnable).start();
                } else {
                    scheduleWithInterval(false, System.currentTimeMillis());
                }
            } else if ("SY".equals(action)) {
                // SY hands this service to DrivePeerSync, which can call stopIfIdle when it
                // finishes.
                DrivePeerSync driveSync = new DrivePeerSync();
                driveSync.setAlarmService(this);
                driveSync.init(getApplicationContext(), true, false, true, null);
            }
        } catch (Exception ex) {
            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
            Toast.makeText(getApplicationContext(),
                    "Handy Alarm: " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
            HandyApplication handyApplication = (HandyApplication) getApplication();
            handyApplication.logException(ex, false);
        }
    }

    /**
     * Stops only when no B scan is in progress; running is cleared only in onCreate and onDestroy.
     */
    public void stopIfIdle() {
        if (!running) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        // Flags start false for each new instance, so a service the system recreated will run the
        // B scan again.
        running = false;
        scheduled = false;
    }

    @Override
    public void onDestroy() {
        running = false;
        scheduled = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent == null ? null : intent.getAction(), intent);
        // START_STICKY lets the system recreate the service with a null intent, which handleAction
        // answers by stopping.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The job's action comes from the "action" extra of the job's bundle.
        PersistableBundle extras = jobParameters.getExtras();
        handleAction(extras.getString("action"), null);
        // false tells JobScheduler the job is done once this method returns, so its wakelock is
        // released; work handed to a background thread above runs on without it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to reschedule a job that is stopped early.
        return false;
    }
}
