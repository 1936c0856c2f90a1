/*
 * Checks reminders through AlarmReceiver and AlarmService, with and without tier 27 bought. Saving
 * a task with an alarm queues a start of AlarmService. run builds the service with that queued
 * intent and runs one start command, and the shadow AlarmManager and NotificationManager are
 * inspected afterwards. The preference S82 holds the trigger time of the alarm that was set, and
 * the -1 fallback below shows it was never written. Some of the service's work finishes on its own
 * thread, so awaitNotification and a loop poll the shadow manager in 100 ms steps for up to five
 * seconds.
 */
package com.beldetec.money.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.alarm.AlarmReceiver;
import com.beldetec.money.alarm.AlarmService;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.DateTimeBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Reminders. AlarmService schedules the next alarm (AlarmManager) and raises the due
 * notifications (NotificationManager); both stop at the tier check below tier 27.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * These handles are fetched once per test instance; their shadows record every alarm set and
     * every notification posted through them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void withoutTheTierNoAlarmIsScheduledAndTheServiceStopsAtTheCheck() {
        MainActivity activity = Steps.start();
        newTask(activity, "Pay the rent", AppUtils.addMinutes(System.currentTimeMillis(), -60));
        // Without the tier, L17 of T12 reads "B", and saving the task queues no service start at
        // all.
        assertEquals("B", TestHost.value("SELECT L17 FROM T12"));
        assertNull(shadowOf(app).getNextStartedService());

        // The alarm broadcast is delivered by hand with an empty intent; it starts the service,
        // which stops itself without scheduling or notifying.
        new AlarmReceiver().onReceive(app, new Intent());
        AlarmService service = run(shadowOf(app).getNextStartedService()).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        // S82 was never written, so the fallback -1 comes back.
        assertEquals(-1L, BaseActivity.getDefaultPrefs().getLong("S82", -1L));
    }

    @Test
    public void withTheTierTheNextAlarmIsScheduledAndDueTasksAndPaymentsAreNotified() throws Exception {
        MainActivity activity = goldTier();
        // tomorrow is the start of the next day, and the task is due at 10:00 on it: a run on the
        // 5th expects the alarm at 10:00 on the 6th.
        long tomorrow = AppUtils.startOfDay(AppUtils.addDays(System.currentTimeMillis(), 1));
        newTask(activity, "Call mum", AppUtils.addHours(tomorrow, 10));
        Intent started = shadowOf(app).getNextStartedService();
        // With the tier, the save starts the service with action "AAA"; running it sets an RTC
        // alarm at the task's due time and copies that time into S82.
        assertEquals("AAA", started.getAction());
        run(started);
        ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AppUtils.addHours(tomorrow, 10), next.getTriggerAtMs());
        assertEquals(AlarmManager.RTC, next.getType());
        assertEquals(next.getTriggerAtMs(), BaseActivity.getDefaultPrefs().getLong("S82", 0));

        // Two items already overdue are added: a task due an hour ago and a payment template due
        // half an hour ago. Each save queues a service start, and that start is run so the
        // scheduled alarm reflects the item.
        newTask(activity, "Pay the rent", AppUtils.addMinutes(System.currentTimeMillis(), -60));
        run(shadowOf(app).getNextStartedService());
        TemplateTest.newTemplate(activity, "Internet", AppUtils.addMinutes(System.currentTimeMillis(), -30), "In time", false);
        run(shadowOf(app).getNextStartedService());
        // Sending the scheduled alarm's PendingIntent leads to a service start with action "B",
        // which posts one notification for each due item.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();    // the alarm goes off
        TestHost.idle();
        Intent pass = shadowOf(app).getNextStartedService();
        assertEquals("B", pass.getAction());
        run(pass);
        Notification task = awaitNotification("Pay the rent");
        Notification payment = awaitNotification("Internet");
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("HandyMoneyChannel", task.getChannelId());
        String taskId = TestHost.value("SELECT id FROM T12 WHERE C8 = ?", "Pay the rent");
        // The task notification's content intent carries the task's id in extra MA2, compared here
        // with the id T12 holds for that name.
        assertEquals(Long.parseLong(taskId), shadowOf(task.contentIntent).getSavedIntent().getLongExtra("MA2", 0));

        task.actions[0].actionIntent.send();                            // "Done"
        Intent done = shadowOf(app).getNextStartedService();
        // The task notification's first action is "Done", which arrives as a service start with
        // action "D".
        assertEquals("D", done.getAction());
        run(done);
        // Up to 50 polls, 100 ms apart, until only the payment notification is left.
        for (int i = 0; i < 50 && shadowOf(notifications).size() > 1; i++) {
            Thread.sleep(100);    // done on the service's own thread: the task is updated, then its notification cancelled
        }
        // After Done, the task's L13 reads "P".
        assertEquals("P", TestHost.value("SELECT L13 FROM T12 WHERE id = ?", taskId));
        assertEquals(1, shadowOf(notifications).size());

        // The payment's first action is "Create"; running the service queues an activity start,
        // and a second MainActivity is built from that intent as the system would start it. It
        // must show the transaction form filled with 500.
        payment.actions[0].actionIntent.send();                         // "Create"
        run(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        MainActivity second = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        TestHost.idle();
        assertTrue(TestHost.shownPage(second) instanceof TransactionFragment);
        assertEquals("500", ((TextView) Steps.page(second).findViewById(R.id.amount)).getText().toString());
        // Handling both actions cancelled both notifications.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Quiet hours (on by default): alarms between 20:00 and 08:00 wait for 08:00. */
    @Test
    public void alarmsInQuietHoursWaitForTheMorning() {
        MainActivity activity = goldTier();
        // day is the start of the day after tomorrow. A task due at 22:30 expects its alarm at day
        // plus 32 hours minus 1 ms, which is 07:59:59.999 of the following day.
        long day = AppUtils.startOfDay(AppUtils.addDays(System.currentTimeMillis(), 2));
        newTask(activity, "Late call", AppUtils.addMinutes(day, 22 * 60 + 30));
        run(shadowOf(app).getNextStartedService());
        assertEquals(AppUtils.addHours(day, 32) - 1, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        // A second task due at 06:00 on that same day moves to 08:00 of that day; that is earlier
        // than the first alarm, so it becomes the scheduled one and the value stored in S82.
        newTask(activity, "Early call", AppUtils.addHours(day, 6));
        run(shadowOf(app).getNextStartedService());
        assertEquals(AppUtils.addHours(day, 8), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(AppUtils.addHours(day, 8), BaseActivity.getDefaultPrefs().getLong("S82", 0));
    }

    /** Tier 27 bought in the store; the notification actions switched on in the settings (S76). */
    private static MainActivity goldTier() {
        MainActivity activity = Steps.start();
        // commit writes S76 at once, so the setting is in place before the purchase and any later
        // service run read it.
        BaseActivity.getDefaultPrefs().edit().putBoolean("S76", true).commit();
        // Permissions are granted before buying, so the store flow runs through to the purchase.
        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        return activity;
    }

    /** Drawer 19, add: a task (type Note) due at due with the alarm "In time". */
    private static void newTask(MainActivity activity, String name, long due) {
        // The due time is set straight on the DateTimeBox without its picker dialog, and tab 3 is
        // the form's Alarm tab, where "In time" is chosen.
        TestHost.openDrawerItem(activity, 19);
        Steps.add(activity);
        View form = Steps.page(activity);
        Steps.type(form, R.id.name, name);
        Steps.pick(activity, form, R.id.type, "Note");
        ((DateTimeBox) form.findViewById(R.id.doc_date)).setTimeAndRefresh(due);
        Steps.tab(activity, 3);
        Steps.choose(form, R.id.alarm, "In time");
        Steps.save(activity);
    }

    /** The system runs the service with the intent it was started with. */
    private static ServiceController<AlarmService> run(Intent intent) {
        // create runs onCreate, then startCommand runs one onStartCommand with flags 0 and start
        // id 1; the controller is returned so a caller can take the service instance with get.
        return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Matches the title exactly against EXTRA_TITLE, retries 50 times 100 ms apart, about five
     * seconds, then fails.
     */
    private Notification awaitNotification(String title) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no notification " + title);
    }
}
