/*
 * Configuration screen for one home-screen widget instance. onCreate reads the widget id from the
 * launching intent and sets a cancelled result up front. It then fills four account pickers, four
 * colour pickers and three check boxes from the private "WIDGET" preferences, where every key ends
 * in that id. The save button's onClick writes the same controls back under the same keys and
 * commits. It then returns RESULT_OK with the id and broadcasts an update to MainWidget for that
 * id only, so onCreate must have set widgetId and resultIntent before onClick runs.
 */
package com.beldetec.money.screen;

import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

/**
 * The configuration screen for the {@link MainWidget MainWidget} AppWidget.
 */
public class MainWidgetConfigActivity extends PinLockActivity implements View.OnClickListener {

    /**
     * Holds INVALID_APPWIDGET_ID until onCreate copies the id from the intent extras. Every
     * preference key below is suffixed with it, so each widget instance keeps separate settings.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Created once in onCreate with the widget id and reused by onClick, so RESULT_OK carries the
     * same id as the earlier RESULT_CANCELED.
     */
    Intent resultIntent;

    /**
     * Picks the theme from the default preferences S2 and S3, with "2" and "1" as fallbacks, and
     * records it in the inherited currentTheme.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        BaseActivity.applyConfiguration(this);
        SharedPreferences prefs = getDefaultPrefs();
        currentTheme = BaseActivity.getThemeStyle(prefs.getString("S2", "2"), prefs.getString("S3", "1"));
        theme.applyStyle(currentTheme, true);
    }

    @Override
    public void onClick(View v) {
        hapticFeedback(v);

        // Store the widget settings under keys suffixed with the widget id
        SharedPreferences prefs = getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        SelectBox acc1 = (SelectBox) findViewById(R.id.account1);
        SelectBox acc2 = (SelectBox) findViewById(R.id.account2);
        SelectBox acc3 = (SelectBox) findViewById(R.id.account3);
        SelectBox acc4 = (SelectBox) findViewById(R.id.account4);

        // The four account slots use the key pairs WT2/WT3, WT4/WT5, WT6/WT7 and WW1/WW2 for id
        // and name. An empty picker removes both keys of its pair, so on reopening onCreate
        // restores that slot with id 0 and a null name.
        if (acc1.getEntityId() != null) {
            prefsEditor.putLong("WT2_" + widgetId, acc1.getEntityId());
            prefsEditor.putString("WT3_" + widgetId, acc1.getEntityName());
        } else {
            prefsEditor.remove("WT2_" + widgetId);
            prefsEditor.remove("WT3_" + widgetId);
        }

        if (acc2.getEntityId() != null) {
            prefsEditor.putLong("WT4_" + widgetId, acc2.getEntityId());
            prefsEditor.putString("WT5_" + widgetId, acc2.getEntityName());
        } else {
            prefsEditor.remove("WT4_" + widgetId);
            prefsEditor.remove("WT5_" + widgetId);
        }

        if (acc3.getEntityId() != null) {
            prefsEditor.putLong("WT6_" + widgetId, acc3.getEntityId());
            prefsEditor.putString("WT7_" + widgetId, acc3.getEntityName());
        } else {
            prefsEditor.remove("WT6_" + widgetId);
            prefsEditor.remove("WT7_" + widgetId);
        }

        if (acc4.getEntityId() != null) {
            prefsEditor.putLong("WW1_" + widgetId, acc4.getEntityId());
            prefsEditor.putString("WW2_" + widgetId, acc4.getEntityName());
        } else {
            prefsEditor.remove("WW1_" + widgetId);
            prefsEditor.remove("WW2_" + widgetId);
        }

        ColorPickerBox bg = (ColorPickerBox) findViewById(R.id.background_color);
        // Each colour is saved as the picker's text value, the same hex-string form that onCreate
        // passes back to setValueAndRefresh.
        prefsEditor.putString("WG6_" + widgetId, bg.getTextValue());

        ColorPickerBox label = (ColorPickerBox) findViewById(R.id.label_color);
        prefsEditor.putString("WG8_" + widgetId, label.getTextValue());

        ColorPickerBox balance = (ColorPickerBox) findViewById(R.id.balance_color);
        prefsEditor.putString("WG9_" + widgetId, balance.getTextValue());

        ColorPickerBox icon = (ColorPickerBox) findViewById(R.id.icon_color);
        prefsEditor.putString("WT1_" + widgetId, icon.getTextValue());

        CheckBox bgTransparent = (CheckBox) findViewById(R.id.transparent_background);
        prefsEditor.putBoolean("WG7_" + widgetId, bgTransparent.isChecked());

        CheckBox parseSMS = (CheckBox) findViewById(R.id.parse_sms);
        prefsEditor.putBoolean("WT9_" + widgetId, parseSMS.isChecked());

        CheckBox hideTaskBtn = (CheckBox) findViewById(R.id.hide_task_btn);
        prefsEditor.putBoolean("WW3_" + widgetId, hideTaskBtn.isChecked());

        // WT8 and WT0 are seeded only on the first save of this widget, from default preferences
        // S17 (fallback 1) and S18 (fallback empty). Later saves leave them untouched, and this
        // screen has no control for them.
        if (!prefs.contains("WT8_" + widgetId)) {
            long defaultAccId = getDefaultPrefs().getLong("S17", 1L);
            String defaultAccName = getDefaultPrefs().getString("S18", "");
            prefsEditor.putLong("WT8_" + widgetId, defaultAccId);
            prefsEditor.putString("WT0_" + widgetId, defaultAccName);
        }
        // commit writes synchronously, so the values are persisted before the result is set and
        // the update broadcast goes out.
        prefsEditor.commit();

        // It is the responsibility of the configuration activity to update the app widget
        setResult(RESULT_OK, resultIntent);
        // finish only schedules the close, so the broadcast below still runs.
        finish();

        // Push widget update with the new settings
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, MainWidget.class);
        // The update names just this one widget id rather than every instance of the provider.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra keeps the INVALID_APPWIDGET_ID default, which is 0.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (widgetId == 0) {
            // finish does not return, so the rest of onCreate still runs after this.
            finish();
        }

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting RESULT_CANCELED before any user action means leaving with Back, without pressing
        // save, reports cancellation to the widget host.
        setResult(RESULT_CANCELED, resultIntent);

        // Same S2/S3 theme lookup as onApplyThemeResource, but with "5" as the S3 fallback instead
        // of "1".
        setTheme(BaseActivity.getThemeStyle(PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("S2", "2"), PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("S3", "5")));
        setContentView(R.layout.screen_widget_main_config);
        // Gives the window a transparent background colour.
        getWindow().setBackgroundDrawable(new ColorDrawable(AppUtils.getAppColor(R.color.transparent)));

        SharedPreferences prefs = getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // For each colour picker a stored value wins. Otherwise the app's default widget colour is
        // converted with ColorPickerBox.toHex and shown.
        if (prefs.getString("WG6_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.background_color)).setValueAndRefresh(prefs.getString("WG6_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.background_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_background)));
        }

        if (prefs.getString("WG9_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.balance_color)).setValueAndRefresh(prefs.getString("WG9_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.balance_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_main_balance)));
        }

        if (prefs.getString("WT1_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(prefs.getString("WT1_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_main_icon)));
        }

        if (prefs.getString("WG8_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.label_color)).setValueAndRefresh(prefs.getString("WG8_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.label_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_main_label)));
        }

        ((SelectBox) findViewById(R.id.account1)).restoreEntity(Long.valueOf(prefs.getLong("WT2_" + widgetId, 0L)), prefs.getString("WT3_" + widgetId, null));
        ((SelectBox) findViewById(R.id.account2)).restoreEntity(Long.valueOf(prefs.getLong("WT4_" + widgetId, 0L)), prefs.getString("WT5_" + widgetId, null));
        ((SelectBox) findViewById(R.id.account3)).restoreEntity(Long.valueOf(prefs.getLong("WT6_" + widgetId, 0L)), prefs.getString("WT7_" + widgetId, null));
        ((SelectBox) findViewById(R.id.account4)).restoreEntity(Long.valueOf(prefs.getLong("WW1_" + widgetId, 0L)), prefs.getString("WW2_" + widgetId, null));

        ((CheckBox) findViewById(R.id.transparent_background)).setChecked(prefs.getBoolean("WG7_" + widgetId, false));
        ((CheckBox) findViewById(R.id.parse_sms)).setChecked(prefs.getBoolean("WT9_" + widgetId, false));
        ((CheckBox) findViewById(R.id.hide_task_btn)).setChecked(prefs.getBoolean("WW3_" + widgetId, false));

        // Saving happens only through this button; every other way of leaving keeps the cancelled
        // result.
        findViewById(R.id.button_save).setOnClickListener(this);
    }
}
