/*
 * Runs a home-screen widget that shows the current balances of up to four chosen accounts and
 * offers settings, task and money-operation buttons. Each widget's settings and tap counters live
 * in the "WIDGET" SharedPreferences under a key prefix followed by the widget id. updateWidget
 * builds the RemoteViews, runs one SQLite query for this month's balances and adds a label and
 * amount rows for each account. Each button sends a broadcast back to this provider whose action
 * is a prefix plus the widget id. onReceive counts the taps that arrive within 700 ms, using a
 * preference counter and a delayed Handler message, and picks an action from that count.
 */
package com.beldetec.money.screen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainWidget extends AppWidgetProvider {


    /**
     * Builds the full RemoteViews for one widget from its preferences and pushes it. When
     * skiAnimation is false, the update_progress view is shown and hidden again 700 ms later.
     */
    private void updateWidget(final Context context, AppWidgetManager appWidgetManager,
                              final SharedPreferences prefs, final int appWidgetId, boolean skiAnimation) {

        // When the widget's WT9 flag is set, SmsImporter.openCompany is called with the widget's
        // WT8 value before any view is built.
        if (prefs.getBoolean("WT9_" + appWidgetId, false)) {
            new SmsImporter().openCompany(prefs.getLong("WT8_" + appWidgetId, 0));
        }

        // Construct the RemoteViews object
        int mainColor = AppUtils.getAppColor(R.color.transparent);
        // A WG7 flag of true keeps the transparent default even when a WG6 colour is stored. The
        // chosen colour is applied to the content area and to both button wrappers.
        if (!prefs.getBoolean("WG7_" + appWidgetId, false) && prefs.getString("WG6_" + appWidgetId, null) != null) {
            mainColor = AppUtils.parseColor(prefs.getString("WG6_" + appWidgetId, null));
        }

        // The title and value colours may be null. They are only applied further down when
        // present, so the layout's own text colours stay in effect otherwise.
        String titleColor = prefs.getString("WG8_" + appWidgetId, null);
        String valueColor = prefs.getString("WG9_" + appWidgetId, null);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.screen_widget_main);
        views.setInt(R.id.main_content, "setBackgroundColor", mainColor);
        views.setInt(R.id.money_operation_btn_wrapper, "setBackgroundColor", mainColor);
        views.setInt(R.id.task_btn_wrapper, "setBackgroundColor", mainColor);

        // WW3 removes the task button wrapper from the layout. Its click intent is still attached
        // further down.
        if (prefs.getBoolean("WW3_" + appWidgetId, false)) {
            views.setViewVisibility(R.id.task_btn_wrapper, View.GONE);
        }


        //If custom color is set for icons
        if (prefs.getString("WT1_" + appWidgetId, null) != null && !"".equals(prefs.getString("WT1_" + appWidgetId, null))) {
            // The colour string is parsed before the reflective block, so only failures of the
            // lookup or the invoke calls are caught below.
            int iconColor = Color.parseColor(prefs.getString("WT1_" + appWidgetId, null));
            //Set tint via reflection
            try {
                Class c = Class.forName("android.widget.RemoteViews");
                // setDrawableParameters is looked up by reflection and invoked on each icon with
                // false, -1, the tint colour, SRC_ATOP and -1. If the lookup or a call throws, the
                // stack trace is printed and the icons keep the tint from the layout.
                Method m = c.getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class);
                m.invoke(views, R.id.money_operation_btn, false, -1, iconColor, PorterDuff.Mode.SRC_ATOP, -1);
                m.invoke(views, R.id.task_btn, false, -1, iconColor, PorterDuff.Mode.SRC_ATOP, -1);
                m.invoke(views, R.id.configuration_btn, false, -1, iconColor, PorterDuff.Mode.SRC_ATOP, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Clears the balance container so that the rows added below replace any previously shown
        // rows instead of stacking onto them.
        views.removeAllViews(R.id.balance_box);

        // Four account slots are stored under WT2, WT4, WT6 and WW1. A value of 0 or less means
        // the slot is empty and is left out of the query.
        long AccountID_1 = prefs.getLong("WT2_" + appWidgetId, 0);
        long AccountID_2 = prefs.getLong("WT4_" + appWidgetId, 0);
        long AccountID_3 = prefs.getLong("WT6_" + appWidgetId, 0);
        long AccountID_4 = prefs.getLong("WW1_" + appWidgetId, 0);

        // Balances are queried only when PinLockActivity.isTierAtLeast26() holds and at least one
        // slot is filled. Otherwise the box stays empty, but the buttons are still wired below.
        if (PinLockActivity.isTierAtLeast26()) {
            if (AccountID_1 > 0 || AccountID_2 > 0 || AccountID_3 > 0 ||
                    AccountID_4 > 0) {

                // The month start is the cut-off between the stored T22 snapshot part and the T23
                // movement part of the subquery. It is inlined as a quoted literal.
                Long beginOfMonthDate = AppUtils.startOfMonth(System.currentTimeMillis());

                StringBuilder ts = new StringBuilder();
                // The outer select returns, for each group, C8 from T4 as C47 and C8 from T2 as
                // C76, the summed L10, and an M30 sort key.
                ts.append("SELECT ").append("v.").append("C8").append(" AS ").append("C47");
                ts.append(",u.").append("C8").append(" AS ").append("C76");
                ts.append(",SUM(").append("L10").append(" ) AS  ").append("L10");
                // A row whose L47 is NULL or '' gets Long.MAX_VALUE as its M30 key. For example,
                // an account with L47 = 2 sorts before an account with no L47.
                ts.append(", CASE WHEN (u.").append("L47").append(" IS NULL")
                        .append(" OR u.").append("L47").append(" = '') THEN ").append(Long.MAX_VALUE).append(" ELSE u.").append("L47").append(" END AS ").append("M30");


                //1. SUB Query
                ts.append(" FROM (");
                // The first branch takes, for each C75/C46 pair, the T22 rows whose L4 equals the
                // greatest L4 earlier than the month start, and sums their L10. The second branch
                // adds T23 movements dated at or after the month start. L10 counts as positive when C74
                // is one of TransactionDirection.getBalanceSqlCodes() and as negative otherwise.
                // UNION ALL keeps both parts, so the outer SUM adds the two together.
                ts.append("SELECT x.").append("C75").append(", x.").append("C46").append(", SUM(x.").append("L10").append(") AS ")
                        .append("L10")
                        .append(" FROM ").append("T22").append(" x WHERE x.").append("L4").append(" = ")
                        .append("(SELECT MAX(c.").append("L4").append(") FROM ").append("T22").append(" c WHERE ")
                        .append(" c.").append("C75").append(" = x.").append("C75")
                        .append(" AND c.").append("L4").append(" <'").append(beginOfMonthDate).append("'")
                        .append(" AND c.").append("C46").append(" = x.").append("C46").append(")")
                        .append(" GROUP BY x.").append("C75").append(", x.").append("C46")
                        .append(" UNION ALL ");

                //!! For current date / last change date
                ts.append("SELECT x.").append("C75").append(", x.").append("C46").append(", SUM(CAST(CASE WHEN x.")
                        .append("C74").append(" IN (").append(TransactionDirection.getBalanceSqlCodes()).append(") ")
                        .append("THEN CAST(x.").append("L10").append(" AS REAL) ELSE CAST(-x.")
                        .append("L10").append(" AS REAL) END AS REAL )) AS ").append("L10")
                        .append(" FROM ").append("T23").append(" x WHERE x.").append("L4").append(" >= ")
                        .append("'").append(beginOfMonthDate).append("'")
                        .append(" GROUP BY x.").append("C75").append(", x.").append("C46").append(" ) AS b");

                // Both joins are LEFT JOINs, so balance rows are kept even when no matching T4 or
                // T2 row exists. In that case the joined name columns are NULL.
                ts.append(" LEFT JOIN ").append("T4").append(" v ON ")
                        .append("b.").append("C46").append(" = ").append("v.").append("id");

                ts.append(" LEFT JOIN ").append("T2").append(" u ON ")
                        .append("b.").append("C75").append(" = ").append("u.").append("id");

                // Only the configured account ids are listed, each quoted, inside the IN clause.
                ts.append(" WHERE b.").append("C75").append(" IN (");
                // coma records whether a value has already been written, so a comma is placed only
                // between values. For example, slots 5, 0, 9, 0 produce IN ('5','9').
                boolean coma = false;
                if (AccountID_1 > 0) {
                    ts.append("'").append(String.valueOf(AccountID_1)).append("'");
                    coma = true;
                }
                if (AccountID_2 > 0) {
                    if (coma) {
                        ts.append(",");
                    }
                    ts.append("'").append(String.valueOf(AccountID_2)).append("'");
                    coma = true;
                }
                if (AccountID_3 > 0) {
                    if (coma) {
                        ts.append(",");
                    }
                    ts.append("'").append(String.valueOf(AccountID_3)).append("'");
                    coma = true;
                }
                if (AccountID_4 > 0) {
                    if (coma) {
                        ts.append(",");
                    }
                    ts.append("'").append(String.valueOf(AccountID_4)).append("'");
                }
                ts.append(") ");

                // Grouping by account name and currency name yields one row per account and
                // currency pair. HAVING drops pairs whose snapshot and movements cancel out, for
                // example a snapshot of 100 plus movements of -100.
                ts.append(" GROUP BY ").append("C76").append(", ").append("C47")
                        .append(" HAVING sum(b.").append("L10").append(") <> 0");

                // Rows are ordered by the M30 key, then case-insensitively by account name, then
                // by the largest amount first. The LinkedHashMap below keeps this order for
                // display.
                ts.append(" ORDER BY ").append("M30").append(", LOWER(").append("C76").append("), ").append("L10").append(" DESC");

                //noinspection ConstantConditions
                try {
                    Cursor c = null;
                    // Opens the database of the widget's book, read from WT8 with a default of 1,
                    // and reads it.
                    MoneyDatabase myDbHelper = MoneyDatabase.getInstanceFor(context.getApplicationContext(), prefs.getLong("WT8_" + appWidgetId, 1));
                    SQLiteDatabase db = myDbHelper.getReadableDatabase();
                    // No selection arguments are passed because every value is already written
                    // into the SQL text.
                    c = db.rawQuery(ts.toString(), new String[]{});

                    // Maps each account name to a list. Index 0 holds the first amount met for the
                    // account, and index 1 holds the text for the second display line.
                    LinkedHashMap<String, ArrayList<String>> labelData = new LinkedHashMap<String, ArrayList<String>>();

                    //Reduce left padding in case of multi currency account
                    int labelPadding = AppUtils.dpToPx(8);

                    if (c != null && c.getCount() > 0) {

                        while (c.moveToNext()) {
                            String accountName = c.getString(c.getColumnIndex("C76"));
                            String currencyName = c.getString(c.getColumnIndex("C47"));

                            // L10 is read as a whole number of cents and formatted. The currency
                            // name is then appended after a space.
                            String amount = MoneyFormat.formatCents(c.getLong(c.getColumnIndex("L10")));
                            amount = amount + " " + currencyName;

                            // A repeated account name means the account has another currency. The
                            // new line-two text is inserted at index 1. For example, with amounts
                            // A then B then C, index 0 stays A and index 1 becomes ", B" and then
                            // ", B, C".
                            if (labelData.containsKey(accountName)) {
                                ArrayList<String> labelInfo = labelData.get(accountName);
                                labelInfo.add(1, labelInfo.get(1) + ", " + amount);
                                // Once any account has a second currency, every label gets a left
                                // padding of 4 raw pixels instead of 8 dp, because labelPadding is
                                // shared by the loop below.
                                labelPadding = 4;
                            } else {
                                ArrayList<String> labelInfo = new ArrayList<String>();
                                labelInfo.add(amount);
                                labelInfo.add("");
                                labelData.put(accountName, labelInfo);
                            }
                        }

                    }

                    // The cursor and the helper are closed before the views are built. Everything
                    // needed from them is already held in labelData.
                    if (c != null) {
                        c.close();
                    }
                    myDbHelper.close();

                    //Reduce bottom padding in case of big accounts list
                    int bottomPadding = 0;
                    // For example, exactly four accounts give a padding of 0, while three or five
                    // accounts give 1 dp of padding above and below each label.
                    if (labelData.size() != 4) {//unless there are exactly 4 accounts add bottom padding
                        bottomPadding = AppUtils.dpToPx(1);
                    }

                    for (Map.Entry<String, ArrayList<String>> entry : labelData.entrySet()) {

                        // Each account adds three children to balance_box in this order: the name
                        // label, the first amount, and the extra line.
                        RemoteViews accountLabel = new RemoteViews(context.getPackageName(), R.layout.screen_widget_main_label);

                        accountLabel.setTextViewText(R.id.lbl, entry.getKey() + ": ");

                        if (titleColor != null) {
                            accountLabel.setTextColor(R.id.lbl, AppUtils.parseColor(titleColor));
                        }

                        accountLabel.setViewPadding(R.id.lbl,
                                labelPadding,
                                bottomPadding,
                                0,
                                bottomPadding);

                        views.addView(R.id.balance_box, accountLabel);


                        RemoteViews accountValue = new RemoteViews(context.getPackageName(), R.layout.screen_widget_main_data);
                        // Index 0 is the first amount in query order, which is the largest-amount
                        // currency for that account because of the ORDER BY.
                        accountValue.setTextViewText(R.id.data, entry.getValue().get(0));

                        if (valueColor != null) {
                            accountValue.setTextColor(R.id.data, AppUtils.parseColor(valueColor));
                        }

                        views.addView(R.id.balance_box, accountValue);

                        //If we have 2nd line of text
                        RemoteViews accountExtraValue = new RemoteViews(context.getPackageName(), R.layout.screen_widget_main_data_extra);
                        // The extra line is added even when its text is the empty string "" from a
                        // single-currency account.
                        accountExtraValue.setTextViewText(R.id.data, entry.getValue().get(1));

                        if (valueColor != null) {
                            accountExtraValue.setTextColor(R.id.data, AppUtils.parseColor(valueColor));
                        }

                        views.addView(R.id.balance_box, accountExtraValue);
                    }

                } catch (SQLiteDatabaseLockedException de2) {
                    //Database is locked: the balances are skipped
                }
            }
        }

        // Every button gets a broadcast back to this provider. All use request code 0, and the
        // PendingIntents stay distinct per button and widget because the action, which is part of
        // intent equality, differs. For example, the balance box of widget 12 sends "WD7_12".
        Intent InfoIntent = new Intent(context, this.getClass());
        InfoIntent.setAction("WD7_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.balance_box, PendingIntent.getBroadcast(context, 0, InfoIntent, 0));

        Intent taskIntent = new Intent(context, this.getClass());
        taskIntent.setAction("WD6_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.task_btn, PendingIntent.getBroadcast(context, 0, taskIntent, 0));

        Intent operationIntent = new Intent(context, this.getClass());
        operationIntent.setAction("WD5_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.money_operation_btn, PendingIntent.getBroadcast(context, 0, operationIntent, 0));

        Intent SettingsIntent = new Intent(context, this.getClass());
        SettingsIntent.setAction("WD1_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.configuration_btn, PendingIntent.getBroadcast(context, 0, SettingsIntent, 0));

        // The progress view is hidden at once for silent updates and shown for refreshes the user
        // asked for.
        if (skiAnimation) {
            views.setViewVisibility(R.id.update_progress, View.GONE);
        } else {
            views.setViewVisibility(R.id.update_progress, View.VISIBLE);
        }

        //Reset counter
        prefs.edit().putLong("WD2_" + appWidgetId, 0).commit();

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        //Stop animation
        if (!skiAnimation) {
            // Handler() binds to the calling thread's Looper, which is the main thread on every
            // path shown here. After 700 ms a RemoteViews holding only the hide action for
            // update_progress is pushed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.screen_widget_main);
                    views.setViewVisibility(R.id.update_progress, View.GONE);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }, 700);
        }

    }


    /**
     * When the app's default book (S17) differs from the widget's book (WT8) and the widget holds
     * a non-empty WT0 sync state, that state is stored for the widget's book. For example, with
     * book 1 open, widget book 3 and a state of "x", "x" is stored for book 3.
     */
    public void syncWidgetBook(SharedPreferences prefs, int appWidgetId) {
        long bookId = BaseActivity.getDefaultPrefs().getLong("S17", 1);
        long widgetBookId = prefs.getLong("WT8_" + appWidgetId, 1);
        String syncState = prefs.getString("WT0_" + appWidgetId, null);

        if (bookId != widgetBookId && syncState != null && !"".equals(syncState)) {//If book id not match  and sync state is set
            //Store the sync state for the widget book
            BaseActivity.storeSyncState(widgetBookId, syncState);
        }
    }

    /**
     * Only delegates to the base class, so a resize does not re-render the widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);

    }

    /**
     * Removes each deleted widget's listed preference keys through one editor. The single commit
     * writes them all synchronously.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("WT9_" + appWidgetId);
            editor.remove("WG7_" + appWidgetId);
            editor.remove("WT2_" + appWidgetId);
            editor.remove("WT3_" + appWidgetId);
            editor.remove("WT4_" + appWidgetId);
            editor.remove("WT5_" + appWidgetId);
            editor.remove("WT6_" + appWidgetId);
            editor.remove("WT7_" + appWidgetId);
            editor.remove("WG6_" + appWidgetId);
            editor.remove("WG8_" + appWidgetId);
            editor.remove("WG9_" + appWidgetId);
            editor.remove("WT1_" + appWidgetId);
            editor.remove("WD2_" + appWidgetId);
            editor.remove("WG1_" + appWidgetId);
            editor.remove("WD8_" + appWidgetId);
            editor.remove("WD9_" + appWidgetId);
            editor.remove("WD3_" + appWidgetId);
            editor.remove("WG2_" + appWidgetId);
            editor.remove("WD4_" + appWidgetId);
            editor.remove("WG3_" + appWidgetId);
            editor.remove("WD1_" + appWidgetId);
            editor.remove("WD5_" + appWidgetId);
            editor.remove("WD6_" + appWidgetId);
            editor.remove("WD7_" + appWidgetId);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * Sends each click action to its own branch by a prefix check. Each branch then finds the
     * widget whose full action matches exactly, so "WD1_7" is handled only for widget 7.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        // A broadcast without an action goes straight to the base class.
        if (intent.getAction() != null) {

            final SharedPreferences prefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

            // The match is case-insensitive. This refresh, like the package events below, updates
            // every widget of this provider without the progress view.
            if ("AUTOUPDATE_ALL_WIDGETS_ACTION".equalsIgnoreCase(intent.getAction())) {

                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
                }

            } else if (intent.getAction().contains("WD1_")) { //Open Edit Widget activity on double tap

                // Settings button: the taps made in the 700 ms window are counted in WD2.
                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (final int appWidgetId : appWidgetIds) {
                    if (intent.getAction().equals("WD1_" + appWidgetId)) {

                        // Each tap raises the WD2 counter with a synchronous commit, so the
                        // delayed callback sees every tap already stored.
                        long count = prefs.getLong("WD2_" + appWidgetId, 0);
                        prefs.edit().putLong("WD2_" + appWidgetId, count + 1).commit();

                        Handler.Callback callback = new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Two or more taps within the window open the configuration
                                // activity for this widget.
                                if (prefs.getLong("WD2_" + appWidgetId, 0) > 1) {
                                    Intent configIntent = new Intent(context, MainWidgetConfigActivity.class);
                                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                    configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                                    // NEW_TASK is required because the activity is started from a
                                    // receiver context. CLEAR_TASK also drops any activities left
                                    // in that task.
                                    configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    PinLockActivity.vibrateFeedback(null, context, null);
                                    context.startActivity(configIntent);

                                } else {//On single tap refresh the widget

                                    PinLockActivity.vibrateFeedback(null, context, null);

                                    // A single tap refreshes the widget with the progress view.
                                    MainWidget.this.updateWidget(context, appWidgetManager, prefs, appWidgetId, false);

                                    // The refresh hint toast is shown at most three times per
                                    // widget. WD4 counts how often it has appeared.
                                    int count = prefs.getInt("WD4_" + appWidgetId, 0);

                                    if (count < 3) {
                                        prefs.edit().putInt("WD4_" + appWidgetId, ++count).commit();
                                        BaseActivity.showCustomToast(context, context.getString(R.string.widget_refresh_notification), true, false);
                                    }

                                }
                                // Resetting the counter makes the next tap begin a new window.
                                prefs.edit().putLong("WD2_" + appWidgetId, 0).commit();
                                return true;
                            }
                        };

                        // The Handler is created on the thread running onReceive, so the callback
                        // runs there once the timer thread sends its message.
                        final Handler handler = new Handler(callback);

                        //Start simple thread which post callback message after some time to main thread. No cancel possible
                        if (count + 1 == 1) {
                            // Only the first tap starts the 700 ms timer, because the stored
                            // counter was 0 before it. Later taps inside the window only raise the
                            // counter.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(700);
                                        handler.sendEmptyMessage(0);
                                    } catch (InterruptedException e) {
                                        // If the sleep is interrupted, no message is sent. The
                                        // stack trace is printed only on an emulator.
                                        if (HandyApplication.isEmulator()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }
            } else if (intent.getAction().contains("WD5_")) { //Open app

                // Money-operation button: taps are counted in WG1 and handled with the same 700 ms
                // window.
                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (final int appWidgetId : appWidgetIds) {
                    if (intent.getAction().equals("WD5_" + appWidgetId)) {

                        long count = prefs.getLong("WG1_" + appWidgetId, 0);
                        prefs.edit().putLong("WG1_" + appWidgetId, count + 1).commit();

                        Handler.Callback callback = new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                long count = prefs.getLong("WG1_" + appWidgetId, 0);
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                // Every tap count opens MainActivity. A single tap also adds the
                                // widget id and the MA1 extra when the tier check holds, and may
                                // show the open hint, which is limited to three times by WG3.
                                if (count == 1) {
                                    if (PinLockActivity.isTierAtLeast26()) {
                                        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        mainIntent.putExtra("MA1", true);
                                    }
                                    int count2 = prefs.getInt("WG3_" + appWidgetId, 0);
                                    if (count2 < 3) {
                                        prefs.edit().putInt("WG3_" + appWidgetId, ++count2).commit();
                                        BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true, false);
                                    }
                                }
                                prefs.edit().putLong("WG1_" + appWidgetId, 0).commit();
                                PinLockActivity.vibrateFeedback(null, context, null);

                                //Sync the widget book if it differs from the current book
                                syncWidgetBook(prefs, appWidgetId);

                                context.startActivity(mainIntent);
                                return true;
                            }
                        };

                        final Handler handler = new Handler(callback);

                        //Start simple thread which post callback message after some time to main thread. No cancel possible
                        if (count + 1 == 1) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(700);
                                        handler.sendEmptyMessage(0);
                                    } catch (InterruptedException e) {
                                        if (HandyApplication.isEmulator()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }
            } else if (intent.getAction().contains("WD6_")) { //Open task page

                // Task button: taps are counted in WD8 and handled with the same 700 ms window.
                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (final int appWidgetId : appWidgetIds) {
                    if (intent.getAction().equals("WD6_" + appWidgetId)) {

                        long count = prefs.getLong("WD8_" + appWidgetId, 0);
                        prefs.edit().putLong("WD8_" + appWidgetId, count + 1).commit();

                        Handler.Callback callback = new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                long count = prefs.getLong("WD8_" + appWidgetId, 0);
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // MA7 is set for every tap count. Only a single tap adds the
                                // widget id and MA1, and its hint toast is limited to three times
                                // by WG4.
                                mainIntent.putExtra("MA7", true);

                                if (count == 1) {
                                    if (PinLockActivity.isTierAtLeast26()) {
                                        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        mainIntent.putExtra("MA1", true);
                                    }
                                    int count2 = prefs.getInt("WG4_" + appWidgetId, 0);
                                    if (count2 < 3) {
                                        prefs.edit().putInt("WG4_" + appWidgetId, ++count2).commit();
                                        BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true, false);
                                    }
                                }
                                prefs.edit().putLong("WD8_" + appWidgetId, 0).commit();
                                PinLockActivity.vibrateFeedback(null, context, null);

                                syncWidgetBook(prefs, appWidgetId);

                                context.startActivity(mainIntent);
                                return true;
                            }
                        };

                        final Handler handler = new Handler(callback);

                        //Start simple thread which post callback message after some time to main thread. No cancel possible
                        if (count + 1 == 1) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(700);
                                        handler.sendEmptyMessage(0);
                                    } catch (InterruptedException e) {
                                        if (HandyApplication.isEmulator()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }
            } else if (intent.getAction().contains("WD7_")) { //Open app on double tap

                // Balance box: taps are counted in WD9 and handled with the same 700 ms window.
                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (final int appWidgetId : appWidgetIds) {
                    if (intent.getAction().equals("WD7_" + appWidgetId)) {

                        long count = prefs.getLong("WD9_" + appWidgetId, 0);
                        prefs.edit().putLong("WD9_" + appWidgetId, count + 1).commit();

                        Handler.Callback callback = new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Only exactly two taps open MainActivity. With the tier check
                                // passing, MA8, the widget id and MA1 are added. One tap, or three
                                // or more, shows the purchase hint instead.
                                if (prefs.getLong("WD9_" + appWidgetId, 0) == 2) {
                                    Intent mainIntent = new Intent(context, MainActivity.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    if (PinLockActivity.isTierAtLeast26()) {
                                        mainIntent.putExtra("MA8", true);
                                        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        mainIntent.putExtra("MA1", true);
                                    }


                                    PinLockActivity.vibrateFeedback(null, context, null);
                                    syncWidgetBook(prefs, appWidgetId);
                                    context.startActivity(mainIntent);
                                } else {
                                    // The hint counter is stored under "WG5" followed directly by
                                    // the widget id. It limits the hint to three showings.
                                    int count2 = prefs.getInt("WG5" + appWidgetId, 0);
                                    if (count2 < 3) {
                                        prefs.edit().putInt("WG5" + appWidgetId, ++count2).commit();
                                        BaseActivity.showCustomToast(context, context.getString(R.string.widget_purchase_open_notification), true, false);
                                    }
                                }
                                prefs.edit().putLong("WD9_" + appWidgetId, 0).commit();
                                return true;
                            }
                        };

                        final Handler handler = new Handler(callback);

                        //Start simple thread which post callback message after some time to main thread. No cancel possible
                        if (count + 1 == 1) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(700);
                                        handler.sendEmptyMessage(0);
                                    } catch (InterruptedException e) {
                                        if (HandyApplication.isEmulator()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction()) || "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {

                // After the app package is replaced or restarted, every widget is rebuilt without
                // the progress view.
                ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
                }
            } else {
                // Any other action goes to AppWidgetProvider, which passes the standard widget
                // broadcasts on to onUpdate, onDeleted and the other callbacks.
                super.onReceive(context, intent);
            }

        } else {
            super.onReceive(context, intent);
        }

    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        //Implement standard behavior
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The same "WIDGET" preferences are shared with onReceive and onDeleted. Each widget
        // requested by the system is rebuilt without the progress view.
        final SharedPreferences prefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, prefs, appWidgetId, true);
        }
    }
}
