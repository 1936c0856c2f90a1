/*
 * Lets the user set one widget instance's background color, icon tint, transparency and SMS
 * parsing when it is placed. The widget id comes from the launching intent, and the result stays
 * RESULT_CANCELED until the save button is pressed. Screen fields are filled from the "WIDGET"
 * preferences or from resource defaults. Saving writes those values together with the app's
 * current company id and name, returns RESULT_OK and broadcasts an update so JustButtonWidget
 * redraws that id.
 */
package com.beldetec.money.screen;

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
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

/**
 * The configuration screen for the {@link JustButtonWidget JustButtonWidget} AppWidget.
 */
public class JustButtonWidgetConfigActivity extends PinLockActivity implements View.OnClickListener {
    /**
     * Carries the widget id back to the host for both the cancelled and the confirmed result.
     */
    Intent resultIntent;
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Runs before onCreate. It stores the chosen theme in the static currentTheme before
        // applying it.
        applyConfiguration(this);
        SharedPreferences preferences = getDefaultPrefs();
        // The style comes from the "S2" and "S3" preferences, defaulting to "2" and "1".
        JustButtonWidgetConfigActivity.currentTheme = getThemeStyle(preferences.getString("S2", "2"), preferences.getString("S3", "1"));
        int style = JustButtonWidgetConfigActivity.currentTheme;
        int unusedShift = 4 << 1;
        theme.applyStyle(style, true);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id from the host there is no widget to configure.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // Here "S3" defaults to "5", unlike the "1" used in onApplyThemeResource.
        setTheme(getThemeStyle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("S2", "2"), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("S3", "5")));
        setContentView(R.layout.screen_widget_just_button_config);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(AppUtils.getAppColor(R.color.transparent)));

        // Read this widget's settings from the SharedPreferences object.
        // If they are not stored yet, use the default values
        SharedPreferences prefs = getSharedPreferences("WIDGET", MODE_PRIVATE);
        // Without a saved color the picker shows the resource default converted to a hex string,
        // the same text format that onClick stores.
        if (prefs.getString("JB4_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.background_color)).setValueAndRefresh(prefs.getString("JB4_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.background_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_background)));
        }
        if (prefs.getString("JB6_" + widgetId, null) != null) {
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(prefs.getString("JB6_" + widgetId, null));
        } else {
            ((ColorPickerBox) findViewById(R.id.icon_color)).setValueAndRefresh(ColorPickerBox.toHex(AppUtils.getAppColor(R.color.widget_just_button_icon)));
        }
        ((CheckBox) findViewById(R.id.transparent_background)).setChecked(prefs.getBoolean("JB7_" + widgetId, true));
        ((CheckBox) findViewById(R.id.parse_sms)).setChecked(prefs.getBoolean("JB5_" + widgetId, false));

        findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        hapticFeedback(v);
        // When the button is clicked, store the settings locally
        SharedPreferences.Editor prefs = getSharedPreferences("WIDGET", MODE_PRIVATE).edit();
        prefs.putString("JB4_" + widgetId, ((ColorPickerBox) findViewById(R.id.background_color)).getTextValue());
        prefs.putString("JB6_" + widgetId, ((ColorPickerBox) findViewById(R.id.icon_color)).getTextValue());
        prefs.putBoolean("JB5_" + widgetId, ((CheckBox) findViewById(R.id.parse_sms)).isChecked());
        prefs.putBoolean("JB7_" + widgetId, ((CheckBox) findViewById(R.id.transparent_background)).isChecked());

        // The app's current company id and name are recorded for this widget; the widget later
        // compares them in syncWidgetSettings.
        long companyId = BaseActivity.getDefaultPrefs().getLong("S17", 1l);
        String companyName = BaseActivity.getDefaultPrefs().getString("S18", "");
        prefs.putLong("JB8_" + widgetId, companyId);
        prefs.putString("JB9_" + widgetId, companyName);
        // Committing before the broadcast ensures the widget reads the new values when it redraws.
        prefs.commit();
        
        // It is the responsibility of the configuration activity to update the app widget
        setResult(RESULT_OK, resultIntent);
        finish();
        int unusedMask = 3 & 0;

        // An explicit update broadcast for this single id reaches JustButtonWidget.onReceive,
        // whose fallback to the base provider calls onUpdate.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, JustButtonWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        this.sendBroadcast(intent);
    }

}
