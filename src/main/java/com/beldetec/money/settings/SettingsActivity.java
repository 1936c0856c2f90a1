/*
 * Settings screen built from the header list in pref_headers, with one PreferenceFragment per
 * category and each loading its own XML. Fragments call bindPreferenceSummary, which attaches the
 * shared static changeListener and runs it once with the stored value. changeListener picks a
 * summary or title per key or preference type and always accepts the change. isValidFragment
 * limits which fragment classes the header system may load. launchedFromPrompt comes from the
 * intent extra "IP" or from saved state, and decides whether Back also relaunches MainActivity
 * with a cleared task; Up always does.
 */
package com.beldetec.money.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 * <p/>
 * See <a href="http://developer.android.com/design/patterns/settings.html">
 * Android Design: Settings</a> for design guidelines and the <a
 * href="http://developer.android.com/guide/topics/ui/settings.html">Settings
 * API Guide</a> for more information on developing a Settings UI.
 */
public class SettingsActivity extends DelegatePreferenceActivity {

    /**
     * True when the launching intent's "IP" extra is "1" or "2". Saved and restored under "MA" so
     * it survives recreation.
     */
    private boolean launchedFromPrompt = false;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value becomes "" so the string checks below work. S13 arrives as a string set
            // and S82 as a Long, and both are only turned into strings here.
            String stringValue = value == null ? "" : value.toString();

            // Date-pattern keys show the current moment formatted with the chosen pattern. For
            // example, "dd/MM/yyyy" shows today's date in that form instead of the raw pattern.
            if ("S11".equals(preference.getKey()) || "S12".equals(preference.getKey()) || "B45".equals(preference.getKey())) {
                SimpleDateFormat format = new SimpleDateFormat(stringValue, AppUtils.getCurrentLocale());
                preference.setSummary(format.format(new Date()));
            } else if (preference.getKey().equals("S82")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                // The S82 branch ignores the passed value and reads the stored long; 0 or less
                // means no alarm. It changes the preference's title, not its summary, formatting
                // the time with the S12 pattern (fallback "dd/MM/yyyy HH:mm").
                long alarm = prefs.getLong("S82", 0);
                if (alarm > 0l) {
                    String dateFormat = prefs.getString("S12", "dd/MM/yyyy HH:mm");
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, AppUtils.getCurrentLocale());
                    preference.setTitle(preference.getContext().getString(R.string.next_alarm) + " " + sdf.format(new Date(alarm)));
                } else {
                    preference.setTitle(preference.getContext().getString(R.string.next_alarm) + " " + preference.getContext().getString(R.string.none));
                }
            } else if ("B47".equals(preference.getKey())) {
                // Handle start page index
                ListPreference listPreference = (ListPreference) preference;
                // The summary is the chosen entry's label plus a suffix. Value "1" appends the I69
                // shortcut name, or S4 when I69 is empty; any other value appends the S65 grid
                // profile. Empty suffixes are skipped. Example: entry "Shortcut", I69 empty, S4
                // "Bills" gives "Shortcut - Bills".
                int index = listPreference.findIndexOfValue(stringValue);
                CharSequence newSummary = null;
                if (index >= 0) {
                    newSummary = (CharSequence) listPreference.getEntries()[index].toString();
                }
                if ("1".equals(stringValue)) {
                    String shortCut = BaseActivity.getDefaultPrefs().getString("I69", "");
                    if (TextUtils.isEmpty(shortCut)) {
                        shortCut = BaseActivity.getDefaultPrefs().getString("S4", "");
                    }
                    if (!"".equals(shortCut)) {
                        newSummary = newSummary + " - " + shortCut;
                    }
                } else {
                    String gridProfile = BaseActivity.getDefaultPrefs().getString("S65", "");
                    if (!"".equals(gridProfile)) {
                        newSummary = newSummary + " - " + gridProfile;
                    }
                }
                preference.setSummary(newSummary);
            } else if ("S71".equals(preference.getKey()) || "S74".equals(preference.getKey())) {
                // "1" means not processed. Other values show the "process on open" text plus the
                // entry label. When logging is enabled, it also appends a stored timestamp
                // formatted with S12: S75 for S71, S51 for S74. A missing timestamp reads as 0,
                // the epoch.
                if ("1".equals(stringValue)) {
                    preference.setSummary(preference.getContext().getString(R.string.do_not_process));
                } else {
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    String updateSummary = preference.getContext().getString(R.string.process_on_open_at_time) + (index >= 0 ? " " + listPreference.getEntries()[index] : "");
                    if (PinLockActivity.isLoggingEnabled()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                        String dateFormat = prefs.getString("S12", "dd/MM/yyyy HH:mm");
                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, AppUtils.getCurrentLocale());
                        if ("S71".equals(preference.getKey())) {
                            updateSummary += ". " + sdf.format(prefs.getLong("S75", 0L));
                        } else {
                            updateSummary += ". " + sdf.format(prefs.getLong("S51", 0L));
                        }
                    }
                    preference.setSummary(updateSummary);
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                CharSequence newSummary = null;
                // Generic list case: a value with no matching entry, where the index is -1, clears
                // the summary instead of indexing out of range.
                if (index >= 0 && index < listPreference.getEntries().length) {
                    newSummary = listPreference.getEntries()[index];
                }
                preference.setSummary(newSummary);
            } else if (preference instanceof RingtonePreference) {
                // An empty URI means silent. A URI that RingtoneManager cannot resolve clears the
                // summary; otherwise the ringtone's title is shown.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(preference.getContext().getString(R.string.no_ringtone));
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if (preference instanceof EditTextPreference) {
                // S7 never shows its value. A blank value shows the help string and anything else
                // shows four asterisks.
                if (preference.getKey().equals("S7")) {
                    if (stringValue == null || "".equals(stringValue.trim())) {
                        preference.setSummary(R.string.settings_password_summary);
                    } else {
                        preference.setSummary("****");
                    }
                } else {
                    preference.setSummary(stringValue);
                }
            } else if (preference instanceof MultiSelectListPreference) {
                // Multi-select summaries are left unchanged
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true for every key lets the preference framework persist the new value.
            return true;
        }
    };

    /**
     * Delegates to BaseFragment.clearCachedFlags; onStop calls it each time this screen stops.
     */
    public static void clearCachedFlags() {
        BaseFragment.clearCachedFlags();
    }

    /**
     * The listener is attached first and then called once with the stored value, so the summary is
     * right as soon as the fragment opens. Each key has to be read with the type it is stored as:
     * S13 as a string set, S82 as a long, and all others as a string defaulting to "".
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        if ("S13".equals(preference.getKey())) {
            changeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getStringSet(preference.getKey(), null));
        } else if ("S82".equals(preference.getKey())) {
            changeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getLong(preference.getKey(), 0l));
        } else {
            changeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

    }

    /**
     * Only the fragments of this settings screen may be loaded.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist checked by PreferenceActivity before it loads a fragment by class name. Any
        // new settings fragment class must be added here or it will be refused.
        return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName) || SecurityPreferenceFragment.class.getName().equals(fragmentName)
                || MenuPreferenceFragment.class.getName().equals(fragmentName) || MaintenancePreferenceFragment.class.getName().equals(fragmentName) || DateTimePreferenceFragment.class.getName().equals(fragmentName)
                || ActionPreferenceFragment.class.getName().equals(fragmentName) || NotificationPreferenceFragment.class.getName().equals(fragmentName) || DashboardPreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * "1" and "2" both set the same flag, and other values leave it unchanged. The comparison uses
     * equals against Strings, so an Integer extra of 1 does not match.
     */
    private void readLaunchFlag() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            if ("1".equals(getIntent().getExtras().get("IP"))) {
                launchedFromPrompt = true;
            } else if ("2".equals(getIntent().getExtras().get("IP"))) {
                launchedFromPrompt = true;
            }
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        BaseActivity.applyConfiguration(this);
        // The launch flag is read here, so it is refreshed each time the theme resource is
        // applied.
        theme.applyStyle(BaseActivity.getBaseThemeStyle(BaseActivity.getDefaultPrefs().getString("S3", "1")), true);
        readLaunchFlag();
    }

    /**
     * Only dark themes change. The window, the list view and the list's cache colour hint all get
     * the sunset background colour.
     */
    private void applySunsetBackground() {
        // Apply sunset theme background
        if (BaseActivity.isDarkTheme()) {
            int color = AppUtils.getColorCompat(this, R.color.sunset_background);
            getWindow().setBackgroundDrawableResource(R.color.sunset_background);
            getListView().setBackgroundColor(color);
            getListView().setCacheColorHint(color);
        }
    }

    private void navigateToMain() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        // These flags clear the existing task, so MainActivity starts as a fresh root and Back
        // from it cannot return here. IOI carries the current time in milliseconds.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        homeIntent.putExtra("IOI", System.currentTimeMillis());
        startActivity(homeIntent);
        finish();
    }

    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first and may pop a fragment or finish. If the screen was opened from the
        // prompt, MainActivity is started as well.
        super.onBackPressed();
        if (launchedFromPrompt) {
            navigateToMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applySunsetBackground();
        enableHomeUp();

        // S83 is seeded with the device name whenever it is missing or blank, using apply so the
        // write is asynchronous. SyncPreferenceFragment shows it as a summary.
        String imei = PreferenceManager.getDefaultSharedPreferences(this).getString("S83", null);
        if (imei == null || "".equals(imei.trim())) {
            imei = HandyApplication.getDeviceName();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("S83", imei).apply();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Headers and settings appear side by side only on large screens.
        return AppUtils.isLargeScreen(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag written in onSaveInstanceState, defaulting to false if the key is
        // absent.
        launchedFromPrompt = savedInstanceState.getBoolean("MA", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("MA", launchedFromPrompt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here (PreferenceActivity itself takes Up as Back on newer platforms);
        // other items only when the superclass did not consume them. Unhandled items return false.
        if (item.getItemId() == android.R.id.home || !super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                // Up always goes to MainActivity with a cleared task, whether or not
                // launchedFromPrompt is set.
                case android.R.id.home:
                    navigateToMain();
                    return true;
            }
        }

        return false;
    }

    /**
     * Build the header list for API versions >= 11.
     */
    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
        // Headers from pref_headers are appended after whatever the superclass added.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, not only when the activity finishes.
        clearCachedFlags();
    }

    /**
     * This fragment shows general preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Bind the summaries of preferences to their values. When their values
            // change, their summaries are updated.
            bindPreferenceSummary(findPreference("S3"));
            // S3 and S2 are also the keys that set the theme in BaseActivity calls here.
            bindPreferenceSummary(findPreference("S5"));
            bindPreferenceSummary(findPreference("S2"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a fragment starts a new SettingsActivity instead of popping back; every
                // fragment below does the same.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows security preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SecurityPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_security);
            setHasOptionsMenu(true);

            // Bind the summaries of preferences to their values. When their values
            // change, their summaries are updated.
            bindPreferenceSummary(findPreference("S7"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows menu preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MenuPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_menu);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows maintenance preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MaintenancePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_maintenance);
            setHasOptionsMenu(true);

            // S71 and S74 use the processing branch, B47 the start-page branch, and S50 the
            // generic type-based branches of changeListener.
            bindPreferenceSummary(findPreference("S71"));
            bindPreferenceSummary(findPreference("B47"));
            bindPreferenceSummary(findPreference("S50"));
            bindPreferenceSummary(findPreference("S74"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows date and time preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DateTimePreferenceFragment extends PreferenceFragment {

        /**
         * Relabels each entry with the current time formatted by its own pattern, so the list
         * shows real examples. The stored values remain the patterns, and a null preference is
         * ignored.
         */
        private void formatEntryDates(ListPreference dateList) {
            if (dateList != null) {
                CharSequence[] values = dateList.getEntryValues();
                String[] entries = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    SimpleDateFormat format = new SimpleDateFormat(values[i].toString(), AppUtils.getCurrentLocale());
                    entries[i] = format.format(new Date());
                }
                dateList.setEntries(entries);
            }
        }

        /**
         * Covers the three date-pattern lists that changeListener also formats in its first
         * branch.
         */
        public void refreshDateEntries() {
            formatEntryDates((ListPreference) findPreference("S11"));
            formatEntryDates((ListPreference) findPreference("S12"));
            formatEntryDates((ListPreference) findPreference("B45"));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_date_time);
            setHasOptionsMenu(true);

            // Bind the summaries of preferences to their values. When their values
            // change, their summaries are updated.
            refreshDateEntries();

            bindPreferenceSummary(findPreference("S11"));
            bindPreferenceSummary(findPreference("S12"));
            bindPreferenceSummary(findPreference("B45"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows action preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ActionPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_action);
            setHasOptionsMenu(true);

            // S56 gets its summary from the type-based branches of changeListener.
            bindPreferenceSummary(findPreference("S56"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows notification preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            bindPreferenceSummary(findPreference("S67"));
            bindPreferenceSummary(findPreference("S78"));
            // S82 goes through the long-reading path of bindPreferenceSummary, so its title shows
            // the next alarm time or "none".
            bindPreferenceSummary(findPreference("S82"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows dashboard preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DashboardPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dashboard);
            setHasOptionsMenu(true);

            bindPreferenceSummary(findPreference("S93"));
            // S93 and S92 get their summaries from the type-based branches of changeListener.
            bindPreferenceSummary(findPreference("S92"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows sync preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);

            // S83 normally already holds the device name seeded in SettingsActivity.onCreate.
            bindPreferenceSummary(findPreference("S83"));
            bindPreferenceSummary(findPreference("S84"));
            bindPreferenceSummary(findPreference("S85"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
