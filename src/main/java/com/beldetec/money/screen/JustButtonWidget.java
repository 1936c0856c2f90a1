/*
 * Draws and handles a home-screen widget that shows a single button, with each instance's settings
 * kept in the "WIDGET" preferences under a key prefix followed by the widget id. onUpdate, the
 * auto-update action and package-replaced broadcasts all redraw instances through
 * updateWidgetView. Each button posts a broadcast whose action is "JB1_" plus its id. onReceive
 * counts those taps and, 700 ms after the first one, opens MainActivity, adding the widget extras
 * only when exactly one tap arrived. onDeleted drops most per-id keys.
 */
package com.beldetec.money.screen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.util.AppUtils;

import java.lang.reflect.Method;

public class JustButtonWidget extends AppWidgetProvider {

    /**
     * Builds a RemoteViews for one widget id purely from the stored preferences and pushes it to
     * the manager, so it can be called repeatedly for the same id.
     */
    private void updateWidgetView(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int appWidgetId) {

        // When SMS parsing is enabled for this widget, an importer is opened on the company id
        // saved under "JB8_" (0 if absent).
        final boolean parseSms = prefs.getBoolean("JB5_" + appWidgetId, false);
        if (parseSms) {
            SmsImporter smsImporter = new SmsImporter();

            long companyId = prefs.getLong("JB8_" + appWidgetId, 0l);
            smsImporter.openCompany(companyId);
        }

        // The background stays transparent unless "JB7_" is false and a "JB4_" color string
        // exists; for example JB7=false with a stored color paints both the container and the
        // button in that parsed color.
        int backgroundColor = AppUtils.getAppColor(R.color.transparent);
        if (!prefs.getBoolean("JB7_" + appWidgetId, false)) {
            if (prefs.getString("JB4_" + appWidgetId, null) != null) {
                backgroundColor = AppUtils.parseColor(prefs.getString("JB4_" + appWidgetId, null));
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.screen_widget_just_button);
        views.setInt(R.id.main_content, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.money_operation_btn, "setBackgroundColor", backgroundColor);

        // A missing or empty icon color leaves the button icon untinted.
        String iconColor = prefs.getString("JB6_" + appWidgetId, null);
        if (iconColor != null && !"".equals(iconColor)) {
            int parsedIconColor = AppUtils.parseColor(iconColor);
            // Tints the button icon through the hidden RemoteViews.setDrawableParameters method
            try {
                Class<?> c = Class.forName("android.widget.RemoteViews");
                // Any reflection failure is caught and printed, so the widget still renders, only
                // without the tint.
                Method m = c.getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class );
                m.invoke(views, R.id.money_operation_btn, false, -1, parsedIconColor, PorterDuff.Mode.SRC_ATOP, -1);
            } catch (Exception e) { e.printStackTrace(); }
        }

        // Clicks on the button are broadcast back to this widget
        Intent intent = new Intent(context, getClass());
        // Putting the id in the action gives each instance its own PendingIntent and lets
        // onReceive tell which widget was tapped.
        intent.setAction("JB1_" + appWidgetId);
        views.setOnClickPendingIntent(R.id.money_operation_btn, PendingIntent.getBroadcast(context, 0, intent, 0));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Compares the app's current company ("S17", default 1) with the one stored for this widget;
     * for example app company 2 and widget company 5 named "X" leads to storeSyncState(5, "X").
     * Nothing happens when they match or the stored name is null or empty.
     */
    public void syncWidgetSettings(SharedPreferences prefs, int widgetId) {
        long companyId = BaseActivity.getDefaultPrefs().getLong("S17", 1l);
        long widgetCompanyId = prefs.getLong("JB8_" + widgetId, 1l);
        String widgetCompanyName = prefs.getString("JB9_" + widgetId, null);

        if (companyId != widgetCompanyId && widgetCompanyName != null && !"".equals(widgetCompanyName)) {
            BaseActivity.storeSyncState(widgetCompanyId, widgetCompanyName);
        }
    }

    @Override
    public void onDeleted(final Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Contrary to its name, this method is called every time one or more widgets are deleted
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE).edit();
        // Each listed id loses its appearance, SMS, click-counter, toast-counter and action keys;
        // commit writes them synchronously.
        for (int appWidgetId : appWidgetIds) {
            prefsEditor.remove("JB7_" + appWidgetId);
            prefsEditor.remove("JB4_" + appWidgetId);
            prefsEditor.remove("JB5_" + appWidgetId);
            prefsEditor.remove("JB6_" + appWidgetId);

            prefsEditor.remove("JB2_" + appWidgetId);
            prefsEditor.remove("JB3_" + appWidgetId);

            prefsEditor.remove("JB1_" + appWidgetId);
        }
        prefsEditor.commit();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or action skips all custom handling and goes to the base provider.
        if (intent != null && intent.getAction() != null) {
            final SharedPreferences prefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
            if ("AUTOUPDATE_ALL_WIDGETS_ACTION".equalsIgnoreCase(intent.getAction())) {
                ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
                for (int appWidgetId : appIds) {
                    updateWidgetView(context, appWidgetManager, prefs, appWidgetId);
                }

            } else if (intent.getAction().contains("JB1_")) {
                // The prefix match only selects this branch; the loop below still needs an exact
                // "JB1_" + id match against the currently placed ids.
                ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
                for (final int widgetId : appIds) {
                    if (intent.getAction().equals("JB1_" + widgetId)) {
                        // Counts the clicks; the first one schedules a check after 700 ms
                        long clicks = prefs.getLong("JB2_" + widgetId, 0l);
                        // The incremented count is committed synchronously so a tap arriving
                        // during the 700 ms window reads it.
                        prefs.edit().putLong("JB2_" + widgetId, ++clicks).commit();
                        // The Handler binds to the looper of the thread running onReceive, so
                        // handleMessage runs there once the timer thread posts.
                        final Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                long clicks = prefs.getLong("JB2_" + widgetId, 0l);
                                Intent startActivity = new Intent(context, MainActivity.class);
                                startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // Only a single tap inside the window adds the widget id and "MA1"
                                // extras; two taps leave clicks at 2 and start MainActivity
                                // without them.
                                if (clicks == 1) {
                                    startActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                    startActivity.putExtra("MA1", false);

                                    int notesShowed = prefs.getInt("JB3_" + widgetId, 0);
                                    // The hint toast is shown at most three times per widget,
                                    // tracked by "JB3_".
                                    if (notesShowed < 3) {
                                        prefs.edit().putInt("JB3_" + widgetId, ++notesShowed).commit();
                                        BaseActivity.showCustomToast(context, context.getString(R.string.widget_open_notification), true, false);
                                    }
                                }
                                // Resetting the counter makes the next tap start a fresh window.
                                prefs.edit().putLong("JB2_" + widgetId, 0l).commit();
                                PinLockActivity.vibrateFeedback(null, context, null);
                                syncWidgetSettings(prefs, widgetId);
                                context.startActivity(startActivity);
                                return true;
                            }
                        });

                        // Only the first tap starts the timer; later taps within 700 ms just raise
                        // the counter that handleMessage reads.
                        if (clicks == 1) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // wait needs the monitor of the thread object itself, and
                                        // here it acts as a 700 ms pause.
                                        synchronized (this) {
                                            wait(700);
                                        }
                                        handler.sendEmptyMessage(0);
                                    } catch (InterruptedException ex) {
                                        if (HandyApplication.isEmulator()) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            };
                            thread.start();
                        }
                    }
                }

                //Update widgetow po instalacji lub aktualizacji.
            } else if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())
                    || "android.intent.action.PACKAGE_RESTARTED".equals(intent.getAction())
                    || "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
                ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
                for (int appWidgetId : appIds) {
                    updateWidgetView(context, appWidgetManager, prefs, appWidgetId);
                }

            } else {
                // Actions not handled above, such as the standard update and delete broadcasts,
                // are passed to AppWidgetProvider, which dispatches them to onUpdate and
                // onDeleted.
                super.onReceive(context, intent);
            }

        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences prefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        // Redraws every id the host asked for, all reading the same preferences file.
        for (int widgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, prefs, widgetId);
        }
    }
}
