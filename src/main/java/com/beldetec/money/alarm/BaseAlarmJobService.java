/*
 * Posts Android notifications for due tasks, reminders and scheduled payments, and finds the next
 * future alarm time. loadEnabledRecords reads the enabled records from the application database.
 * Each ReminderRecord id selects a per-record MoneyDatabase. For one record, notifyTasks,
 * notifyReminders and notifyPayments query tables T12, T17 and T9 for rows due at or before a
 * given instant, build optional done and tomorrow service intents, and pass each row to
 * showNotification. showNotification renders a custom layout and posts it under an id from
 * notificationId. nextAlarmTime queries the same three tables for the earliest time strictly after
 * an instant.
 */
package com.beldetec.money.alarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.task.CategoryType;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.AvatarGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The instance fields below configure showNotification and must be set before it runs. dateFormat
 * and soundUri have no value in this class.
 */
public abstract class BaseAlarmJobService extends JobService {

	/**
	 * Static, so both flags are shared by every instance of every subclass in the process.
	 */
	protected static boolean enabled = false;
	protected static boolean running = false;
	/**
	 * Colour strings are converted by AppUtils.parseColor; overdueColor is used when the due time
	 * is already past, upcomingColor otherwise.
	 */
	protected String overdueColor, upcomingColor;
	protected int snoozeMinutes = 15;
	/** If should vibrate */
	protected boolean vibrateEnabled2 = false;
	protected boolean dismissible = false;
	/**
	 * When true, each notification gets a large icon, done and tomorrow buttons and expanded
	 * big-text content.
	 */
	protected boolean actionsEnabled = false;
	/** Default date format to show */
	protected SimpleDateFormat dateFormat, fullDateFormat;
	protected boolean soundEnabled = true;
	/**
	 * Parsed with Uri.parse on every notification, so it must be non-null by then, because
	 * Uri.parse throws on null.
	 */
	protected String  soundUri;

	/**
	 * id selects the per-record database and is put into intents as X5; label prefixes the
	 * notification text when posting for a record; type goes into the content intent as X6.
	 */
	public static class ReminderRecord {
		public String label, type;
		public long id;
		public ReminderRecord(long id, String label, String type) {
			super();
			this.id = id;
			this.label = label;
			this.type = type;
		}
	}


	/**
	 * Create a notification id, offset by kind so that ids of different kinds don't collide
	 */
	protected int notificationId(boolean isReminder, boolean isPayment, Long id) {
		// Separate ranges keep the kinds apart: id 42 gives 1000000042 for a reminder, 2000000042
		// for a payment and 42 for a task. Ids are truncated to int first, and for payments above
		// 147483647 the sum wraps past Integer.MAX_VALUE to a negative value. A null id throws on
		// unboxing.
		if (isReminder) {
			return 1000000000 + id.intValue();
		}
		if(isPayment){
			return 2000000000 + id.intValue();
		}
		return id.intValue();
	}


	/**
	 * Returns the smallest time strictly after `time` among active tasks, enabled reminders and
	 * enabled payments in the record's database, or 0 when none exists. Zero is the "nothing
	 * found" marker in each of the three lookups.
	 */
	protected long nextAlarmTime(ReminderRecord reminder, long time) {
		MoneyDatabase helper = MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), reminder.id);
		String activeStatusCode = TaskStatusFilter.ACTIVE.getCode();

		long taskTimeAlarm = 0, reminderAlarm = 0, paymentAlarm = 0;
		// Earliest active task time: rows with C24 of '1' or an L16 of '0' are skipped, and a null
		// C24 still counts.
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM T12 AS a WHERE (a.C24 != '1' OR a.C24 IS NULL) AND L16 != '0' AND L13 = '" + activeStatusCode + "' AND L16 > " + time +
						"  ORDER BY L16  ASC LIMIT 1 "
				, new String[]{}
		);
		if(cursor!=null){
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				taskTimeAlarm = cursor.getLong(cursor.getColumnIndex("L16"));
			}
			cursor.close();
		}

		// Here C24 != '1' alone also drops rows whose C24 is NULL, because in SQL a comparison
		// with NULL is never true.
		cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM T17 AS a WHERE a.C24 != '1' AND L16 != '0' AND L27 = '1' AND L16 > '" + time +
						"'  ORDER BY L16  ASC LIMIT 1 "
				, new String[]{}
		);
		if(cursor!=null){
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				reminderAlarm = cursor.getLong(cursor.getColumnIndex("L16"));
			}
			cursor.close();
		}

		// Payments keep their alarm time in C99, and null, empty and '0' values are all excluded
		// before ordering.
		cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM T9 AS a WHERE a.C24 != '1' AND a.C99 != '0' AND a.C99 IS NOT NULL AND C99 != '' AND " +
						"a.M20 = '1' AND a.C99 > '" + time + "'  ORDER BY C99  ASC LIMIT 1 "
				, new String[]{}
		);
		if(cursor!=null){
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				paymentAlarm = cursor.getLong(cursor.getColumnIndex("C99"));
			}
			cursor.close();
		}

		// A zero is ignored when taking the minimum. For example, with reminder 0, payment 5000
		// and task 3000, value first becomes 5000 and then min(5000, 3000) = 3000.
		long value = 0;
		if(reminderAlarm>0){
			if(paymentAlarm==0){
				value = reminderAlarm;
			} else {
				value = Math.min(paymentAlarm, reminderAlarm);
			}
		} else {
			value = paymentAlarm;
		}

		if(taskTimeAlarm>0){
			if(value==0){
				value = taskTimeAlarm;
			} else {
				value = Math.min(value, taskTimeAlarm);
			}
		}

		return value;
	}


	/**
	 * Returns one ReminderRecord per row of T27 that is not flagged C24 = '1' and has L27 = '1'.
	 * The list is empty if there are no such rows or the cursor is null.
	 */
	protected ArrayList<ReminderRecord> loadEnabledRecords(){
		ArrayList<ReminderRecord> list = new ArrayList<ReminderRecord>();
		StringBuilder query = new StringBuilder()
				.append("SELECT a.* ")
				.append(" FROM ").append("T27").append(" a ")
				.append(" WHERE ").append(" (a.").append("C24").append(" != '1' OR a.").append("C24").append(" IS NULL ) ")
				.append(" AND a.").append("L27").append( " = '1' ");
		// Unlike the notify methods, this reads the application-wide database, not a per-record
		// one.
		Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query.toString(), new String[]{});
		if(cursor!=null){
			while(cursor.moveToNext()){
				list.add(new ReminderRecord(cursor.getLong(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("C8")), cursor.getString(cursor.getColumnIndex("C12"))));
			}
			cursor.close();
		}
		return list;
	}



	/**
	 * Creates a notification for a task, a reminder or a scheduled payment
	 */
	protected void showNotification(ReminderRecord reminder,
			Long id, Long dueTime, String title, String category, String account, boolean isReminder, boolean isPayment, String subtitle,
			PendingIntent snoozeAction, PendingIntent doneAction, String doneLabel, boolean isForRecord) {

		// The category decides the avatar colour through its colour name.
		CategoryType cat = CategoryType.fromCode(category);

		RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.notification);

		String borrowerInitial = "?";
		// The avatar letter is the uppercased first character of account, or "?" when account is
		// null or blank.
		if(account!=null&&!"".equals(account.trim())){
			borrowerInitial = account.substring (0, 1).toUpperCase();
		}
		// Reminders and payments use the event avatar style and tasks use the task style, both
		// 60x60 pixels.
		Bitmap profilePic = (isReminder||isPayment?
				AvatarGenerator.builder().beginConfig().width(60).height(60).endConfig().buildEventAvatar(borrowerInitial, AppUtils.getAppColor(cat.getColorName()))
				: AvatarGenerator.builder().beginConfig().width(60).height(60).endConfig().buildTaskAvatar(borrowerInitial, AppUtils.getAppColor(cat.getColorName()))
		).toBitmap();
		contentView.setImageViewBitmap(R.id.imagenotileft, profilePic );
		contentView.setTextViewText(R.id.title, title);

		Date today = new Date();
		Date startOfToday = AppUtils.startOfDay(today), endOfToday = AppUtils.endOfDay(today), endOfTomorrow = AppUtils.endOfTomorrow(today);
		Date dueTimeDate = new Date(dueTime);

		String timeStr = "";

		// Labels the due day: a time before the start of today or after the end of tomorrow shows
		// the formatted date; a time later today shows "today"; a time tomorrow shows "tomorrow".
		// So a task due at 09:00 yesterday still shows its date, not "today".
		if(startOfToday.compareTo(dueTimeDate)>0){
			timeStr = dateFormat.format(dueTime);
		} else if(endOfToday.compareTo(dueTimeDate)>0){
			timeStr = this.getString(R.string.today);
		} else if(endOfTomorrow.compareTo(dueTimeDate)>0){
			timeStr = this.getString(R.string.tomorrow);
		} else {
			timeStr = dateFormat.format(dueTime);
		}

		String color = upcomingColor;
		// Compares with the current instant, not the start of the day, so an item due earlier
		// today is already overdue-coloured.
		if(today.compareTo(dueTimeDate)>0){
			color = overdueColor;
		}

		// The clock part is always 24-hour HH:mm in the current locale, whatever dateFormat is.
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("HH:mm", AppUtils.getCurrentLocale());
		String dateStr = simpleDateformat.format(dueTime);

		int intColor = AppUtils.parseColor(color);
		contentView.setTextViewText(R.id.time1, timeStr);
		contentView.setTextColor(R.id.time1, intColor);
		contentView.setTextViewText(R.id.time2, dateStr);
		contentView.setTextColor(R.id.time2, intColor);
		contentView.setTextColor(R.id.title, 0xff444444);

		// MainActivity reads the kind from which extra is present: MA3 for a reminder, X7 for a
		// payment, MA2 for a task.
		Intent ii = new Intent(this, MainActivity.class);
		if(isReminder){
			ii.putExtra("MA3", id);
		} else if(isPayment){
			ii.putExtra("X7", id);
		} else {
			ii.putExtra("MA2", id);
		}

		if(isForRecord) {
			ii.putExtra("X5", reminder.id);
			ii.putExtra("X6", reminder.type);
		}

		ii.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP //remove all activities above MainActivity
		| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// PendingIntent matching ignores extras, so the data carries the kind, id and record to keep
		// each content intent distinct under FLAG_UPDATE_CURRENT.
		ii.setData(Uri.fromParts("notification", (isReminder ? "r" : isPayment ? "p" : "t") + id + "/" + reminder.id, null));
		// The request code is the truncated item id, so a task and a reminder with the same id
		// share a code. The data URI above keeps their PendingIntents apart.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this
				, id.intValue()
				, ii
				, PendingIntent.FLAG_UPDATE_CURRENT
		);

		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(pendingIntent);
		builder.setTicker(title);
		// A when of 0 leaves no meaningful timestamp on the notification.
		builder.setWhen(0);
		builder.setOngoing(false);



		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder.setPriority(Notification.PRIORITY_HIGH);


		builder.setSmallIcon(R.mipmap.small_notification_icon_lollipop);
		builder.setAutoCancel(true);
		builder.setSound(Uri.parse(soundUri));

		// Vibration is set only if enabled and the VIBRATE permission is granted; the pattern
		// waits 500 ms, vibrates 500 ms, waits 1000 ms.
		if(vibrateEnabled2&&AppUtils.hasPermission(this.getApplicationContext(), Manifest.permission.VIBRATE)){
			long[] pattern = {500,500,1000};
			builder.setVibrate(pattern);
		}

		// Example: for record label "Home", timeStr "Today", dateStr "09:30" and a null subtitle,
		// the text is "Home. Today 09:30".
		String text = (isForRecord? reminder.label+". " : "")+timeStr+" "+dateStr+(subtitle==null? "":" - "+subtitle);

		// Without actions, the tap intent is the only interaction, and the snooze and done intents
		// are not used even if passed.
		if(actionsEnabled) {
			builder.setLargeIcon(profilePic);
			builder.addAction(R.drawable.notification_done, doneLabel, doneAction);
			builder.addAction(R.drawable.notification_tomorrow, this.getString(R.string.tomorrow), snoozeAction);
			builder.setStyle(new Notification.BigTextStyle()
									 .bigText(text)
									 .setBigContentTitle(title));
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("HandyMoneyChannel");
		}

		// Title, text and the custom views are written after build, so they replace what the
		// builder produced.
		Notification notification = builder.build();

		notification.extras.putString(Notification.EXTRA_TITLE, title);
		notification.extras.putString(Notification.EXTRA_TEXT, text);
		notification.contentView = contentView;
		if(Build.VERSION.SDK_INT>=21) {
			notification.headsUpContentView = contentView;
		}

		// Posting again with the same kind and id replaces the earlier notification instead of
		// adding another.
		notificationManager.notify(notificationId(isReminder, isPayment, id), notification);

	}

	/**
	 * Posts one notification per active task in the record's database whose L16 is non-zero and at
	 * or before now. The owner name comes from T1 through the join. forRecord is a boxed Boolean
	 * and is unboxed, so null throws. Returns true if at least one notification was posted.
	 */
	protected boolean notifyTasks(ReminderRecord reminder, Boolean forRecord, long now){
		MoneyDatabase helper = MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), reminder.id);
		StringBuilder query = new StringBuilder()

				.append("SELECT a.* ")
				.append(",d.C8 AS L20")
				.append(" FROM T12 a")
				.append(" LEFT JOIN T1 d")
				.append(" ON a.C92 = d.id")
				.append(" WHERE (a.C24 != '1' OR a.C24 IS NULL) AND a.L16 <= '")
				.append(now)
				.append("' AND a.L16 != '0' AND a.L13 = '")
				.append(TaskStatusFilter.ACTIVE.getCode())
				.append("'  ORDER BY C97 DESC, L12 ASC ");



		// The cursor is closed after the loop, so every row is read before closing.
		Cursor invoiceCursor = helper.getReadableDatabase().rawQuery(query.toString(), new String[]{});

		boolean notified = false;

		if(invoiceCursor!=null){
			if (invoiceCursor.getCount()>0) {
				//Show a notification for each due item
				while (invoiceCursor.moveToNext()) {

					// L16 is the reminder time sent back to AlarmService as A8; the notification's
					// displayed due time comes from C97 instead.
					Long operationTaskId = invoiceCursor.getLong(invoiceCursor.getColumnIndex("id"));
					long remindTime = invoiceCursor.getLong(invoiceCursor.getColumnIndex("L16"));

					PendingIntent doneAction = null, snoozeAction = null;
					if (actionsEnabled) {
						// Snooze and done share the same request code but differ by action ("T" vs
						// "D"). Intent matching compares actions, so the two PendingIntents stay
						// separate.
						Intent snoozeIntent = new Intent(this, AlarmService.class);
						snoozeIntent.putExtra("A7", operationTaskId);
						snoozeIntent.setAction("T");
						if(forRecord){
							snoozeIntent.putExtra("X5", reminder.id);
							snoozeIntent.setData(Uri.fromParts("notification", operationTaskId + "/" + reminder.id, null));
						}
						snoozeIntent.putExtra("A8", remindTime);
						snoozeAction = PendingIntent.getService(this, operationTaskId.intValue(), snoozeIntent,
																PendingIntent.FLAG_UPDATE_CURRENT);
						Intent doneIntent = new Intent(this, AlarmService.class);
						doneIntent.setAction("D");
						doneIntent.putExtra("A7", operationTaskId);
						if(forRecord){
							doneIntent.putExtra("X5", reminder.id);
							doneIntent.setData(Uri.fromParts("notification", operationTaskId + "/" + reminder.id, null));
						}
						doneAction = PendingIntent.getService(this, operationTaskId.intValue(), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}

					// Passed as a task: the title is C8, the category code is L12, and the joined
					// L20 is the account used for the avatar letter.
					showNotification(reminder,
							invoiceCursor.getLong(invoiceCursor.getColumnIndex("id")),
							invoiceCursor.getLong(invoiceCursor.getColumnIndex("C97")),
							invoiceCursor.getString(invoiceCursor.getColumnIndex("C8")),
							invoiceCursor.getString(invoiceCursor.getColumnIndex("L12")),
							invoiceCursor.getString(invoiceCursor.getColumnIndex("L20")),
							false,
							false,
							null,
							snoozeAction,
							doneAction,
							getString(R.string.notification_done),
							forRecord
					);
					notified = true;
				}
			}
			invoiceCursor.close();
		}
		return notified;

	}


	/**
	 * Posts one notification per enabled reminder that is due at or before now and whose L70 is
	 * empty or later than the current clock. The account name comes from T4. Returns true if any
	 * notification was posted.
	 */
	protected boolean notifyReminders(ReminderRecord reminder, boolean forRecord, long now){
		MoneyDatabase helper = MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), reminder.id);
		StringBuilder query = new StringBuilder()
			.append("SELECT a.* ")
			.append(",v.C8 AS C47")
			.append(" FROM T17 a")
			.append(" LEFT JOIN T4 v")
			.append(" ON a.C46 = v.id")
			.append(" WHERE a.C24 != '1' AND L16 != '0' AND L27 = '1' AND L16 <= '")
			.append( now ).append("'  AND ((a.L70 IS NULL) OR (a.L70 = '') OR (a.L70 > '").append(System.currentTimeMillis()).append("'))")
			.append("  ORDER BY L28 DESC ");

			// Like the task query, an empty result still closes the cursor.
			Cursor invoiceCursor = helper.getReadableDatabase().rawQuery(query.toString(), new String[]{});
			boolean notified = false;
			if(invoiceCursor!=null){
				if (invoiceCursor.getCount()>0) {

					//Show a notification for each due item
					while (invoiceCursor.moveToNext()) {
						PendingIntent doneAction = null, snoozeAction = null;
						Long reminderId = invoiceCursor.getLong(invoiceCursor.getColumnIndex("id"));
						long remindTime = invoiceCursor.getLong(invoiceCursor.getColumnIndex("L16"));
						long dueTime = invoiceCursor.getLong(invoiceCursor.getColumnIndex("L28"));
						// Whole days until L28, truncated toward zero by integer division: due in
						// 36 hours gives 1, due 12 hours ago gives 0, and due 36 hours ago gives
						// -1. CategoryType.fromDays maps this to the category that colours the
						// avatar.
						int diff = (int) ((dueTime - System.currentTimeMillis())/(24*60*60*1000));
						String category = CategoryType.fromDays(diff).getCode();
						if (actionsEnabled) {
							// Reminder actions use "Q" to snooze and "P" for done. The done intent
							// also carries L8 as MA5 for AlarmService.
							Intent snoozeIntent = new Intent(this, AlarmService.class);
							snoozeIntent.putExtra("B7", reminderId);
							snoozeIntent.setAction("Q");
							snoozeIntent.putExtra("A8", remindTime);
							if(forRecord){
								snoozeIntent.putExtra("X5", reminder.id);
								snoozeIntent.setData(Uri.fromParts("notification", reminderId + "/" + reminder.id, null));
							}
							snoozeAction = PendingIntent.getService(this, reminderId.intValue(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);


							Intent doneIntent = new Intent(this, AlarmService.class);
							doneIntent.setAction("P");
							doneIntent.putExtra("MA4", reminderId);
							doneIntent.putExtra("MA5", invoiceCursor.getString(invoiceCursor.getColumnIndex("L8")));
							if(forRecord){
								doneIntent.putExtra("X5", reminder.id);
								doneIntent.setData(Uri.fromParts("notification", reminderId + "/" + reminder.id, null));
							}
							doneAction = PendingIntent.getService(this, reminderId.intValue(), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						}

						// The account is used both for the avatar letter and after L10 in the
						// subtitle.
						String account = invoiceCursor.getString(invoiceCursor.getColumnIndex("C47"));
						showNotification(reminder, reminderId,
							dueTime,
							invoiceCursor.getString(invoiceCursor.getColumnIndex("L30")),
							category,
							account,
							true,
							false,
							invoiceCursor.getString(invoiceCursor.getColumnIndex("L10"))+" "+account
							,
							snoozeAction,
							doneAction,
							getString(R.string.notification_create),
							forRecord
							);
						notified = true;

					}
				}
				invoiceCursor.close();
			}
		return notified;

	}

	/**
	 * Posts one notification per enabled scheduled payment whose C99 time is set and at or before
	 * now, newest first. Names from T4 and T8 are joined as C47 and C87. Returns true if any
	 * notification was posted.
	 */
	protected boolean notifyPayments(ReminderRecord reminder, boolean forRecord, long now){
		SQLiteDatabase db = MoneyDatabase.getInstanceFor(HandyApplication.getAppContext(), reminder.id).getReadableDatabase();
		StringBuilder query = new StringBuilder()

				.append("SELECT a.* ")
				.append(",v.C8 AS C47")
				.append(",w.C8 AS C87")
				.append(" FROM T9 a")
				.append(" LEFT JOIN T4 v")
				.append(" ON a.C46 = v.id")
				.append(" LEFT JOIN T8 w")
				.append(" ON a.C83 = w.id")
				.append(" WHERE a.C24 != '1' AND ")
				.append("a.C99 != '0' AND ")
				.append("a.C99 IS NOT NULL AND ")
				.append("C99 != '' AND ")
				.append("a.M20 = '1' AND ")
				.append("a.C99 <= '").append(now).append("'  ")
				.append("ORDER BY C99 DESC ");


		// The database handle is kept here directly, but the flow matches the other notify
		// methods.
		Cursor invoiceCursor = db.rawQuery(query.toString(), new String[]{});

		boolean notified = false;

		if(invoiceCursor!=null){
			if (invoiceCursor.getCount()>0) {
				//Show a notification for each due item
				while (invoiceCursor.moveToNext()) {

					Long operationTaskId = invoiceCursor.getLong(invoiceCursor.getColumnIndex("id"));
					long remindTime = invoiceCursor.getLong(invoiceCursor.getColumnIndex("C99"));
					// C74 selects the direction label resource used at the start of the title.
					String transactionCode = invoiceCursor.getString(invoiceCursor.getColumnIndex("C74"));

					PendingIntent doneAction = null, snoozeAction = null;
					if (actionsEnabled) {
						Intent snoozeIntent = new Intent(this, AlarmService.class);
						snoozeIntent.putExtra("Y1", operationTaskId);
						snoozeIntent.setAction("Y2");
						snoozeIntent.putExtra("A8", remindTime);
						if(forRecord){
							snoozeIntent.putExtra("X5", reminder.id);
							snoozeIntent.setData(Uri.fromParts("notification", operationTaskId + "/" + reminder.id, null));
						}
						snoozeAction = PendingIntent.getService(this, operationTaskId.intValue(), snoozeIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						Intent doneIntent = new Intent(this, AlarmService.class);
						doneIntent.setAction("Y3");
						doneIntent.putExtra("Y1", operationTaskId);
						if(forRecord){
							doneIntent.putExtra("X5", reminder.id);
							doneIntent.setData(Uri.fromParts("notification", operationTaskId + "/" + reminder.id, null));
						}
						doneAction = PendingIntent.getService(this, operationTaskId.intValue(), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}

					String account = invoiceCursor.getString(invoiceCursor.getColumnIndex("C47"));
					// The title is the direction label, ". " and the joined C87 name. The category
					// is fixed to NORMAL, and the C99 alarm time doubles as the displayed due
					// time.
					showNotification(reminder,
							operationTaskId,
							remindTime,
							this.getApplicationContext().getString(TransactionDirection.getLabelResForCode(transactionCode))+
									". "+invoiceCursor.getString(invoiceCursor.getColumnIndex("C87")),
							CategoryType.NORMAL.getCode(),
							account,
							false,
							true,
							invoiceCursor.getString(invoiceCursor.getColumnIndex("L10"))+" "+account,
							snoozeAction,
							doneAction,
							getString(R.string.notification_done),
							forRecord
					);
					notified = true;
				}
			}
			invoiceCursor.close();
		}
		return notified;

	}

}
