/*
 * Gathers app-wide helpers for the screens. Static lookups turn stored theme and size codes into
 * style resources and apply the language chosen under S5. Other members show toasts and snackbars
 * and write rows into the T28 table for errors and missing permissions. checkPermissions compares
 * the app's requested permissions and notification-listener access against what is granted and
 * keeps T28 in step through addNotificationIfAbsent, skipping names already listed in the I48
 * preference. The static currentTheme is shared by every subclass and read by isDarkTheme and
 * showSnackbar, while destroyed and isFinishing together gate work that would touch a closing
 * screen.
 */
package com.beldetec.money;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.migration.BackupFragment;
import com.beldetec.money.settings.SettingsActivity;
import com.beldetec.money.util.AppUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so one value is shared across all activity instances; isDarkTheme reads only this
     * field, so it reflects whatever style was last stored here.
     */
    protected static int currentTheme;
    /**
     * Combined with isFinishing() in isFinishingOrDestroyed so that UI and database work is
     * skipped for a closing screen.
     */
    protected boolean destroyed = false;

    /**
     * Starts false and is only ever set, never cleared, through markPermissionsChecked, so it is a
     * one-way flag for the life of this instance.
     */
    private boolean permissionsChecked = false;
    protected int randomId = 0;
    /**
     * Stays false while refreshRandomId writes G23 and becomes true once that synchronous commit
     * returns.
     */
    protected boolean saving = false;

    /**
     * Built from the application context, so static helpers can read the default preferences
     * without an activity instance.
     */
    public static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
    }

    /**
     * Maps the theme code to a family: "2" to "9" each pick one, and anything else means Cherry.
     * The size code picks the variant: "1" Small, "3" Large, "4" Huge, anything else Normal. Codes
     * are compared with "x".equals(value), so null codes fall to the defaults. Example: themeType
     * "7" with sizeType "3" gives DarkTheme_Twilight_Large, and themeType "0" with sizeType "2"
     * gives LightTheme_Cherry_Normal.
     */
    public static int getThemeStyle(String sizeType, String themeType) {
        int app_theme = R.style.LightTheme_Cherry_Normal;
        if ("9".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sakura_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sakura_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sakura_Huge;
            } else {
                app_theme = R.style.LightTheme_Sakura_Normal;
            }
        } else if ("8".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Zen_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Zen_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Zen_Huge;
            } else {
                app_theme = R.style.LightTheme_Zen_Normal;
            }
        } else if ("7".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Twilight_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Twilight_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Twilight_Huge;
            } else {
                app_theme = R.style.DarkTheme_Twilight_Normal;
            }
        } else if ("6".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Raining_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Raining_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Raining_Huge;
            } else {
                app_theme = R.style.LightTheme_Raining_Normal;
            }
        } else if ("5".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Sunset_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Sunset_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.DarkTheme_Sunset_Huge;
            } else {
                app_theme = R.style.DarkTheme_Sunset_Normal;
            }
        } else if ("4".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sky_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sky_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Sky_Huge;
            } else {
                app_theme = R.style.LightTheme_Sky_Normal;
            }
        } else if ("3".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Garden_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Garden_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Garden_Huge;
            } else {
                app_theme = R.style.LightTheme_Garden_Normal;
            }
        } else if ("2".equals(themeType)) {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Rose_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Rose_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Rose_Huge;
            } else {
                app_theme = R.style.LightTheme_Rose_Normal;
            }
        } else {
            if ("1".equals(sizeType)) {
                app_theme = R.style.LightTheme_Cherry_Small;
            } else if ("3".equals(sizeType)) {
                app_theme = R.style.LightTheme_Cherry_Large;
            } else if ("4".equals(sizeType)) {
                app_theme = R.style.LightTheme_Cherry_Huge;
            } else {
                app_theme = R.style.LightTheme_Cherry_Normal;
            }
        }
        return app_theme;
    }
    /**
     * The settings table is cleared and rewritten, then the accounts JSON is saved, and only after
     * that are the chosen database's id and name stored. commit() writes synchronously, so S17 and
     * S18, which MoneyDatabase reads, are on disk before the database is reopened on that file.
     */
    public static void storeSyncState(long time, String msg) {
        BackupFragment.clearSettingsTable();
        BackupFragment.saveSettingsToDb();
        BackupFragment.saveAccountsJson();

        getDefaultPrefs().edit().putLong("S17", time).putString("S18", msg).commit();
        SettingsActivity.clearCachedFlags();
        HandyApplication.reopenDatabase();
        // the chosen database gets the list of databases (S64), so it can switch back
        BackupFragment.importAccounts(null, getDefaultPrefs().getString("S64", null));
    }

    /**
     * Shows the normal toast layout on the calling thread; showToastSafe is the variant that can
     * post to the main thread instead.
     */
    public static void showToast(final Context context, final String text) {
        showToastSafe(context, text, false);
    }

    public static void showToastSafe(final Context context, final String text, boolean forceMain) {
        // With forceMain the toast is posted to the main looper, so background threads can call
        // this; that path also uses the toast_static layout.
        if (forceMain) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run () {
                    showCustomToast(context, text, true, false);
                }
            });
        } else {
            showCustomToast(context, text, false, false);
        }
    }

    /**
     * Builds a custom Toast, vertically centred, from R.layout.toast_static when _static is set or
     * from R.layout.toast otherwise. Any exception on this path falls back to a plain Toast
     * instead of reaching the caller.
     */
    public static void showCustomToast(final Context context, final String text, boolean _static, boolean longHide) {
        try {
            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the Layout
            View layout = null;
            if (_static) {
                layout = inflater.inflate(R.layout.toast_static, null);
            } else {
                layout = inflater.inflate(R.layout.toast, null);
            }
            // set the text in the TextView
            View toast_root = layout.findViewById(R.id.toast_layout_root);
            TextView textView = (TextView)toast_root.findViewById(R.id.text);
            textView.setText(text);

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            if (longHide) {
                toast.setDuration(Toast.LENGTH_SHORT);
            } else {
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.setView(toast_root);
            toast.show();
        } catch (final Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            // Posting to the main looper lets the fallback toast appear even when the failure
            // happened on a background thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run () {
                    // The fallback shows the original text plus the exception message, or the
                    // exception's simple class name when the message is null, e.g. "Saved ---
                    // NullPointerException".
                    String appendText = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    Toast.makeText(HandyApplication.getAppContext(), text + " --- " + appendText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Inserts one T28 row built from localized error strings, with L27 set to 1 and the ERROR
     * action value in L20. L76 holds the caller's text, a blank line and the full stack trace. An
     * exception inside the try ends the transaction without setTransactionSuccessful, so no row is
     * kept, and the exception is not passed on to the caller.
     */
    public static void logErrorToDatabase(Context context, Throwable e, String text) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("C25", System.currentTimeMillis()); // C25
            values.put("L27", 1); // L27
            values.put("C8", context.getString(R.string.error_occurred)); // C8
            values.put("L23", context.getString(R.string.contact_development_team)); // L23
            // printStackTrace into a StringWriter turns the whole trace, causes included, into a
            // single string for the L76 column.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            values.put("L76", text + "\n\n" + sw.toString()); // L76
            values.put("L20", NotificationAction.ERROR.getValue()); // L20
            db.insert("T28", null, values);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Reads S5, which defaults to "sys" and then keeps the device default locale. Other values
     * become the language with country UA, RU or ES for "uk", "ru" and "es", and US for anything
     * else, so "de" gives de_US. Only the Configuration passed in changes; applyConfiguration
     * pushes it to the resources.
     */
    protected static void applyLocale(Configuration conf) {
        String localeSetting = getDefaultPrefs().getString("S5", "sys"); // S5
        if (!"sys".equals(localeSetting)) {
            String country = "US";
            if ("uk".equals(localeSetting)) {
                country = "UA";
            } else if ("ru".equals(localeSetting)) {
                country = "RU";
            } else if ("es".equals(localeSetting)) {
                country = "ES";
            }
            Locale new_loc = new Locale(localeSetting, country);
            conf.locale = new_loc;
        } else {
            conf.locale = Locale.getDefault();
        }
    }
    /**
     * Inserts a T28 row for an action only when no row with the same L20 value already exists;
     * when type is given, L76 must match too. Repeated checkPermissions calls therefore do not
     * pile up duplicates. With a null type, any row for that action counts as a match and L76 is
     * left unset. The method returns early, both before the query and again before writing, once
     * the activity is finishing or destroyed.
     */
    private void addNotificationIfAbsent(final String action, String message, String details, String type) {
        if (isFinishingOrDestroyed()) return;
        StringBuilder msqQuery = new StringBuilder("SELECT ");
        msqQuery.append(" a.* ");
        msqQuery.append(" FROM ");
        msqQuery.append("T28");
        msqQuery.append(" a WHERE ");
        msqQuery.append("L20");
        msqQuery.append(" = ");
        msqQuery.append("'");
        msqQuery.append(action);
        msqQuery.append("'");
        msqQuery.append(" ");
        if (type != null) {
            msqQuery.append(" AND ");
            msqQuery.append("L76");
            msqQuery.append(" = ");
            msqQuery.append("'");
            msqQuery.append(type);
            msqQuery.append("'");
            msqQuery.append(" ");
        }
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(msqQuery.toString(), new String[]{});
        if (isFinishingOrDestroyed()) return;
        // A null cursor is treated like an empty result and leads to an insert.
        if (c == null || c.getCount() == 0) {
            final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("C25", System.currentTimeMillis()); // C25
                values.put("L27", 1); // L27
                values.put("C8", message); // C8
                values.put("L23", details); // L23
                if (type != null) {
                    values.put("L76", type); // L76
                }
                values.put("L20", action); // L20
                db.insert("T28", null, values);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // A failed insert is reported as a short toast with the exception class and
                // message, and the transaction then ends without being marked successful.
                showShortToast("PERMISSION NOTIFY ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        // The cursor is closed whether or not a row was inserted.
        if (c != null) {
            c.close();
        }
    }

    /**
     * True only when currentTheme is one of the Sunset or Twilight styles, base or sized; every
     * other family counts as light. Because currentTheme is static, the answer is the same for all
     * activities.
     */
    public static boolean isDarkTheme() {
        boolean darkTheme = currentTheme == R.style.DarkTheme_Sunset ||
                currentTheme == R.style.DarkTheme_Sunset_Small ||
                currentTheme == R.style.DarkTheme_Sunset_Normal ||
                currentTheme == R.style.DarkTheme_Sunset_Large ||
                currentTheme == R.style.DarkTheme_Sunset_Huge ||
                currentTheme == R.style.DarkTheme_Twilight ||
                currentTheme == R.style.DarkTheme_Twilight_Small ||
                currentTheme == R.style.DarkTheme_Twilight_Normal ||
                currentTheme == R.style.DarkTheme_Twilight_Large ||
                currentTheme == R.style.DarkTheme_Twilight_Huge;
        return darkTheme;
    }

    /**
     * Uses the same code mapping as getThemeStyle but returns the family's base style without a
     * size, e.g. "5" gives DarkTheme_Sunset and an unknown or null code gives LightTheme_Cherry.
     */
    public static int getBaseThemeStyle(String themeType) {
        if ("9".equals(themeType)) {
            return R.style.LightTheme_Sakura;
        } else if ("8".equals(themeType)) {
            return R.style.LightTheme_Zen;
        } else if ("7".equals(themeType)) {
            return R.style.DarkTheme_Twilight;
        } else if ("6".equals(themeType)) {
            return R.style.LightTheme_Raining;
        } else if ("5".equals(themeType)) {
            return R.style.DarkTheme_Sunset;
        } else if ("4".equals(themeType)) {
            return R.style.LightTheme_Sky;
        } else if ("3".equals(themeType)) {
            return R.style.LightTheme_Garden;
        } else if ("2".equals(themeType)) {
            return R.style.LightTheme_Rose;
        } else {
            return R.style.LightTheme_Cherry;
        }
    }

    /**
     * Applies the S5 locale to the context's current Configuration and writes it back with
     * updateConfiguration, so strings loaded from this context afterwards use that language.
     */
    public static void applyConfiguration(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        BaseActivity.applyLocale(conf);
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    /**
     * Lists every permission this package declares that AppUtils.hasPermission reports as not
     * granted. Below API 23 the list is always empty, since permissions there are granted at
     * install. Any exception ends the scan and the permissions collected so far are returned; the
     * trace is printed only on an emulator.
     */
    protected ArrayList<String> getUngrantedPermissions() {
        ArrayList<String> ungranted = new ArrayList<String>();
        try {
            if(android.os.Build.VERSION.SDK_INT >= 23) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissions = info.requestedPermissions;
               for (String permission : permissions) {
                   if (!AppUtils.hasPermission(this, permission)) {
                       ungranted.add(permission);
                   }
               }
            }
        } catch (Exception ex) {
            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
        }
        return ungranted;
    }

    public boolean isPermissionsChecked() {
        return permissionsChecked;
    }

    public void markPermissionsChecked() {
        permissionsChecked = true;
    }

    /**
     * Returns page index 0; it is protected so a subclass can return another start page.
     */
    protected int getDefaultPageIndex() {
        return 0;
    }

    /**
     * Syncs T28 with the current grant state. Permission names and the listener settings action
     * found anywhere in the I48 string are skipped, since contains is a substring test. Each
     * remaining item gets a row through addNotificationIfAbsent, titled from a string resource
     * named after it.
     */
    public void checkPermissions() {
        boolean availableService = isPlayServicesAvailable();
        String warnings = getDefaultPrefs().getString("I48", "");
        // Notification-listener access is not a runtime permission, so it is checked through the
        // enabled listener packages and stored as a START_PERMISSION_ACTIVITY row keyed by the
        // settings action string.
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()) &&
                !warnings.contains(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) {
            // Resource names cannot contain dots, so dots become "__". If no string exists, the
            // title falls back to the text after the last "__": android.permission.READ_SMS
            // becomes android__permission__READ_SMS and then the title READ_SMS.
            String key = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.replaceAll("\\.", "__");
            String permTitle = AppUtils.getStringResourceByName(key);
            if (permTitle == null) {
                permTitle = key.substring(key.lastIndexOf("__") + 2);
            }
            final String permDetails = AppUtils.getStringResourceByName(key + "_details");

            addNotificationIfAbsent(NotificationAction.START_PERMISSION_ACTIVITY.getValue(),
                    permTitle, permDetails, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        ArrayList<String> ungranted = getUngrantedPermissions();
        if (ungranted.size() > 0) {
            for (String permission : ungranted) {
                if (!warnings.contains(permission)) {
                    String key = permission.replaceAll("\\.", "__");
                    String permTitle = AppUtils.getStringResourceByName(key);
                    if (permTitle == null) {
                        permTitle = key.substring(key.lastIndexOf("__") + 2);
                    }
                    // The billing permission is listed only when Play services are available, and
                    // BIND_NOTIFICATION_LISTENER_SERVICE never is, because the listener case is
                    // already covered by the START_PERMISSION_ACTIVITY row above.
                    boolean add = true;
                    if ("com.android.vending.BILLING".equals(permission)) {
                        add = availableService;
                    }
                    if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(permission)) {
                        add = false;
                    }
                    // The finishing check runs again for every item, so the loop stops adding rows
                    // once the activity starts closing.
                    if (add && !isFinishingOrDestroyed()) {
                        final String permDetails = AppUtils.getStringResourceByName(key + "_details");
                        addNotificationIfAbsent(NotificationAction.PERMISSION.getValue(),
                                permTitle, permDetails, permission);
                    }
                }
            }
        } else {
            if (!isFinishingOrDestroyed()) {
                // Only PERMISSION rows are removed here; a START_PERMISSION_ACTIVITY row for
                // listener access is left in place.
                String actionType = NotificationAction.PERMISSION.getValue(); // L20
                HandyApplication.getDatabase().getWritableDatabase().execSQL("DELETE FROM T28 "
                        + " WHERE L20 = '"
                        + actionType
                        + "'");
            }
        }
    }

    protected boolean isPlayServicesAvailable() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // 0 means success
        if (resultCode == 0) {
            return true;
        }
        return false;
    }

    /**
     * True once the destroyed flag is set or the activity is finishing; callers use it to skip UI
     * and database work for a closing screen.
     */
    public boolean isFinishingOrDestroyed() {
        return destroyed || isFinishing();
    }

    /**
     * Private preference file K1, separate from the default preferences used by getDefaultPrefs;
     * getAllAppPrefs reads the same file.
     */
    public SharedPreferences getAppPrefs() {
        return getSharedPreferences("K1", Context.MODE_PRIVATE);
    }

    /**
     * Deletes the T28 row whose id column equals the given id.
     */
    public void deleteNotification(long id) {
        HandyApplication.getDatabase().getWritableDatabase().execSQL("DELETE FROM T28 WHERE "
                + "id = '"
                + id
                + "'");
    }

	/**
	 * A null contentView makes the snackbar attach to R.id.container. The background takes
	 * colorPrimary from the current theme and the text turns white on dark themes. The action
	 * button, labelled with actionExpression, is added only when action is non-null.
	 */
	public void showSnackbar(View contentView, final String text, final View.OnClickListener action, String actionExpression) {
        if (contentView == null) {
            contentView = findViewById(R.id.container);
        }
        Snackbar snack = Snackbar.make(contentView, text, Snackbar.LENGTH_LONG);
        View snackbarView = snack.getView();

        // snackbar_text is the support library's own id for the message view; the null check
        // covers a layout that lacks it.
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text); // For Text inside snackbar
        if (isDarkTheme() && tv != null) {
            tv.setTextColor(Color.WHITE);
        }
		snackbarView.setBackgroundColor(AppUtils.getThemeColor(getTheme(), R.attr.colorPrimary));
        if (action != null) {
            snack.setAction(actionExpression, action);
            snack.setActionTextColor(Color.WHITE);
        }
        snack.show();
    }
	 /**
	  * Runtime requests exist only from API 23, so older devices do nothing here; the result is
	  * delivered to onRequestPermissionsResult with request code 818.
	  */
	 public void requestPermission(String permission) {
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{
                    permission
            }, 818);
        }
	 }

    /**
     * Always anchors to R.id.container in this activity's layout.
     */
    public void showSnackbarAction(final String text, final View.OnClickListener action, String actionExpression) {
		View contentView = findViewById(R.id.container);
		showSnackbar(contentView, text, action, actionExpression);
    }
    public Map<String, ?> getAllAppPrefs() {
        return getSharedPreferences("K1", Context.MODE_PRIVATE).getAll();
    }

    /**
     * commit() writes I35 synchronously, so the time is on disk when this returns.
     */
    protected void saveLastCheckTime() {
        getDefaultPrefs().edit().putLong("I35", System.currentTimeMillis()).commit();
    }

    /**
     * Math.random() lies in [0, 1), so randomId ends up in 0 to 999 after truncation: 0.4567 gives
     * 456.7 and then 456. saving is false while G23 is written with getCurrentTime() and becomes
     * true after the synchronous commit.
     */
    protected void refreshRandomId() {
        saving = false;
        randomId = Double.valueOf(1000 * Math.random()).intValue();
        getDefaultPrefs().edit().putLong("G23", getCurrentTime()).commit();
        saving = true;
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Opens the store listing for this package through the market: scheme; if no app handles that
     * scheme, ActivityNotFoundException switches to the web URL in HandyApplication.storeUrl.
     */
    public void openMarketPage() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Activity not found, use web
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HandyApplication.storeUrl)));
        }
    }

    /**
     * ACTION_SENDTO with a mailto Uri limits the chooser to email apps, with a preset subject and
     * opening line.
     */
    protected void sendFeedbackEmail() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Handy Money feedback");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Dear Handy Money team, ");
        startActivity(Intent.createChooser(sendIntent, "Send Feedback:"));
    }

    /**
     * Integer division of 365 days by counts: counts 12 gives 30, and counts 400 gives 0. Counts
     * of 0 throws ArithmeticException.
     */
    public int getDaysPerItem(int counts) {
        int days = 365 / counts;
        return days;
    }

    /**
     * Shares the normal layout with showShortToast and differs only in the longHide flag passed to
     * showCustomToast.
     */
    public void showLongToast(final String text) {
        showCustomToast(this, text, false, true);
    }

    /**
     * Checks the finishing state before posting and hops to the UI thread, so it can be called
     * from background work.
     */
    public void showToastOnUi(final String text) {
        if (!isFinishingOrDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    showShortToast(text);
                }
            });
        }
    }

    public void showShortToast(final String text) {
        showCustomToast(this, text, false, false);
    }

    /**
     * Shows the title as a snackbar without an action in R.id.container; nothing is written to T28
     * here.
     */
    public void addNotification(String title) {
        showSnackbarAction(title, null, null);
    }

    /**
     * Like addNotification but posted with runOnUiThread, and skipped when the activity is already
     * finishing.
     */
    public void addNotificationOnUi(final String title) {
        if (!isFinishingOrDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addNotification(title);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
