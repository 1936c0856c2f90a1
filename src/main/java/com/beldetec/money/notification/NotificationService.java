/*
 * Records push notifications from user-listed apps into table T38 as a tree, and can also hand
 * their text to SmsImporter. onNotificationPosted keeps only packages in the map parsed from
 * preference I44 and builds a title and content. It then calls saveNotification, which in one
 * transaction finds or creates an app row (findOrCreateApp), a row keyed by monthFormat under it
 * and a row keyed by dayFormat under that (findOrCreateDateEntry), and inserts the notification
 * beneath the last one. Both formatters are built in onCreate and must exist before anything is
 * saved, and preference I42 decides whether a started service keeps running.
 */
package com.beldetec.money.notification;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A Public PUSH notification receiver service.
 */
public class NotificationService extends NotificationListenerService {
    /**
     * Formatter for the first date level: four-digit year, a dot, two-digit month, then the
     * locale's short stand-alone month name; the locale is taken once, in onCreate.
     */
    protected SimpleDateFormat monthFormat;
    /**
     * Formatter for the second date level: two-digit day of month and the short stand-alone month
     * name.
     */
    protected SimpleDateFormat dayFormat;

    /**
     * Returns the id of the top-level T38 row for the notification's package (C19 null or empty,
     * C24 not '1'), creating it when none matches; with several matches the first row returned is
     * used.
     */
    public long findOrCreateApp(StatusBarNotification sbn, SQLiteDatabase db, HashMap<String, String> knownPackages) {
        long appId = 0;
        Cursor c = db.rawQuery("SELECT id FROM T38 WHERE (C19 IS NULL OR  C19 = '' ) AND M46 = ? AND C24 != '1' ", new String[]{sbn.getPackageName()});
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                appId = c.getLong(c.getColumnIndex("id"));
            }
            c.close();
        }

        // 0 means the lookup found nothing; the new row gets its C8 label from knownPackages, else
        // the package name, and no C19 or count propagation, as it has no parent.
        if (appId == 0) {
            ContentValues values = new ContentValues();
            values.put("C17", 1);
            values.put("C25", System.currentTimeMillis());
            values.put("M46", sbn.getPackageName());
            values.put("C8", knownPackages.containsKey(sbn.getPackageName()) ? knownPackages.get(sbn.getPackageName()) : sbn.getPackageName());
            appId = db.insert("T38", null, values);
        }

        return appId;
    }

    /**
     * Finds the child of parentId whose C8 equals the given date text, or inserts one; repeated
     * calls with the same parent and text return the same row.
     */
    public long findOrCreateDateEntry(StatusBarNotification sbn, String date, SQLiteDatabase db, long parentId) {
        long yearId = 0;
        Cursor c = db.rawQuery("SELECT id FROM T38 WHERE C19 = ? AND C8 = ? ", new String[]{String.valueOf(parentId), date});
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                yearId = c.getLong(c.getColumnIndex("id"));
            }
            c.close();
        }

        if (yearId == 0) {
            ContentValues values = new ContentValues();
            values.put("C17", 1);
            values.put("C19", parentId);
            values.put("C25", System.currentTimeMillis());
            values.put("M46", sbn.getPackageName());
            values.put("C8", date);
            yearId = db.insert("T38", null, values);
            // Only a newly inserted child passes its parentId and an increment of 1 to
            // BaseFragment.propagateCount; a found row changes nothing.
            BaseFragment.propagateCount("T38", db, parentId, 1);
        }

        return yearId;
    }

    /**
     * If any step throws, setTransactionSuccessful is skipped and endTransaction rolls everything
     * back, so no date rows are left without their notification; the exception then reaches the
     * caller.
     */
    public void saveNotification(StatusBarNotification sbn, String title, String content, HashMap<String, String> knownPackages) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
        long appId = findOrCreateApp(sbn, db, knownPackages);
        // Chain: the app row, then the month-level row under it, then the day-level row under
        // that; the notification row gets C19 set to the day-level id.
        long yearId = findOrCreateDateEntry(sbn, monthFormat.format(new Date()), db, appId);
        long monthId = findOrCreateDateEntry(sbn, dayFormat.format(new Date()), db, yearId);

        ContentValues values = new ContentValues();
        values.put("C96", sbn.getPostTime()); // This is UTC ?
        values.put("C25", System.currentTimeMillis());
        values.put("M45", sbn.getId());
        values.put("C19", monthId);
        values.put("M46", sbn.getPackageName());
        values.put("C8", title);
        values.put("L23", content);
        db.insert("T38", null, values);
        BaseFragment.propagateCount("T38", db, monthId, 1);
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        monthFormat = new SimpleDateFormat("yyyy.MM LLL", AppUtils.getCurrentLocale());
        dayFormat = new SimpleDateFormat("dd LLL", AppUtils.getCurrentLocale());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends a broadcast with a fixed action on destroy; NotificationServiceRestartReceiver
        // starts the service again on a broadcast only when I42 is true.
        Intent broadcastIntent = new Intent("com.beldetec.money.NotificationServiceRestartSensor");
        sendBroadcast(broadcastIntent);

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // I44 holds entries split by ";:;'", each split by ";-;'" into package and label, so
        // "p.one;-;'One;:;'p.two;-;'Two" gives p.one→One and p.two→Two; an empty value leaves the
        // map empty and every notification is ignored.
        HashMap<String, String> knownPackages = new HashMap<>();
        String knownPackageStr = BaseActivity.getDefaultPrefs().getString("I44", "");
        if (!"".equals(knownPackageStr)) {
            for (String pack : knownPackageStr.split(";:;'")) {
                String[] parts = pack.split(";-;'");
                knownPackages.put(parts[0], parts[1]);
            }
        }

        if (!knownPackages.containsKey(sbn.getPackageName())) {
            return;
        }

        CharSequence titleString = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence textString = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        // A missing title or text becomes "?"; content is text, a space, then title, so text "Paid
        // 5" with title "Bank" gives "Paid 5 Bank".
        String title = titleString == null ? "?" : titleString.toString();
        String content = (textString == null ? "?" : textString.toString()) + " " + title;

        // Import needs I45 (true when unset) and non-blank text, so notifications without text are
        // never imported.
        if (BaseActivity.getDefaultPrefs().getBoolean("I45", true) && textString != null && !"".equals(textString.toString().trim())) {
            new SmsImporter().importPush(getApplicationContext(), sbn.getPackageName(), content, sbn.getPostTime(), sbn.getId());
        }

        // Saving needs I43 (true when unset); a failure is shown in a long toast with its message
        // instead of escaping the listener, and the stack trace is printed only on an emulator.
        if (BaseActivity.getDefaultPrefs().getBoolean("I43", true)) {
            try {
                saveNotification(sbn, title, content, knownPackages);
            } catch (Exception e) {
                if (HandyApplication.isEmulator()) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removals are ignored; stored rows stay after the notification leaves the status bar.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With I42 false, also when unset, the service stops itself; START_STICKY asks the system
        // to recreate it after it is killed.
        if (!BaseActivity.getDefaultPrefs().getBoolean("I42", false)) {
            stopSelf(); // If it is switched off
        }
        return START_STICKY;
    }
}
