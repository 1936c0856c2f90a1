/*
 * Application subclass that prepares process-wide state on startup: it installs a crash handler,
 * stores the application context in a static field, builds the store page address, turns on
 * Firebase with offline persistence and registers a notification channel. Static helpers share one
 * lazily opened MoneyDatabase, guarded by the class lock. getDatabase opens it on demand or when
 * it reports closed, closeDatabase releases it, and reopenDatabase always replaces it. The
 * database and version helpers read appContext, so they depend on onCreate having run first. Other
 * helpers build device and locale description strings from Build, Locale, TimeZone and stored
 * preferences.
 */
package com.beldetec.money;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.beldetec.money.migration.CrashHandler;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.util.AppDebugUtils;

import java.util.Locale;
import java.util.TimeZone;

public class HandyApplication extends Application {
    public static Context appContext;
    public static String storeUrl;
    private static MoneyDatabase database = null;
    private static boolean debugMode = false;

    /**
     * Upper-cases only the first character and leaves the rest as is, so "samsung" becomes
     * "Samsung"; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean isDebugMode() {return debugMode;}

    public static void enableDebugMode() {debugMode = true;}

    public static void disableDebugMode() {debugMode = false;}

    /**
     * Returns true only when all four Build fields match one of three fixed combinations; any
     * other emulator image counts as a real device.
     */
    public static boolean isEmulator() {
        // known emulator build signatures
        boolean isEmulator = "Android".equals(Build.BRAND) &&
                "sdk_google_phone_x86".equals(Build.PRODUCT) &&
                "generic_x86".equals(Build.DEVICE) &&
                "ranchu".equals(Build.HARDWARE);
        boolean isEmulator2 = "Android".equals(Build.BRAND) &&
                "sdk_phone_x86".equals(Build.PRODUCT) &&
                "generic_x86".equals(Build.DEVICE) &&
                "ranchu".equals(Build.HARDWARE);
        boolean isEmulator3 = "generic_x86".equals(Build.BRAND) &&
                "sdk_x86".equals(Build.PRODUCT) &&
                "generic_x86".equals(Build.DEVICE) &&
                "goldfish".equals(Build.HARDWARE);
        return (isEmulator || isEmulator3 || isEmulator2);
    }

    /**
     * The field is cleared before release, so a later getDatabase opens a fresh instance instead
     * of returning the one being released.
     */
    public static void closeDatabase() {
        if (database != null) {
            synchronized (HandyApplication.class) {
                if (database != null) {
                    MoneyDatabase oldDatabase = database;
                    database = null;
                    oldDatabase.release();
                }
            }
        }
    }

    /**
     * Each branch checks again inside the lock, so only one thread creates the replacement
     * instance. An instance that reports itself closed is replaced as well as a missing one.
     */
    public static MoneyDatabase getDatabase() {
        if (database == null) {
            synchronized (HandyApplication.class) {
                if (database == null) {
                    database = MoneyDatabase.getInstance(appContext);
                }
            }
        } else {
            if (database.isClosed()) {
                synchronized (HandyApplication.class) {
                    if (database.isClosed()) {
                        database = MoneyDatabase.getInstance(appContext);
                    }
                }
            }
        }
        return database;
    }

    /**
     * Unlike getDatabase, this always releases the current instance and obtains a new one, even
     * when it is still open.
     */
    public static MoneyDatabase reopenDatabase() {
        synchronized (HandyApplication.class) {
            if (database != null) {
                database.release();
            }
            database = MoneyDatabase.getInstance(appContext);
        }
        return database;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith check is case-sensitive: manufacturer "samsung" with model "SM-G960F"
        // gives "Samsung SM-G960F".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Any exception, such as one from the preferences or AppConstants.current, is returned as an
     * "error: " string instead of being thrown.
     */
    public static String getDeviceInfo() {
        try {
            String language = "?";
            String country = "?";
            if (Locale.getDefault() != null) language = Locale.getDefault().getLanguage();
            if (Locale.getDefault() != null) country = Locale.getDefault().getCountry();
            // The GMT figure is the raw offset in milliseconds divided down to whole hours by
            // integer division, so +5:30 (19800000) shows as 5 and the half hour is lost.
            return
                    "Device: " + getDeviceName() + ", " +
                    Build.DEVICE + ", " + AppConstants.current.getCode() + "." + BaseActivity.getDefaultPrefs().getInt("B18", 0) +
                    (BaseActivity.getDefaultPrefs().getBoolean("B19", false)?".1":".0") +
                    ", Android: " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT + (AppDebugUtils.isRooted()?"r":"") + " - " + Build.VERSION.INCREMENTAL +
                    ", \nLanguage: " + language + ", Country: " + country +
                    ", " + BaseActivity.getDefaultPrefs().getString("I62", " _ ") +
                    ", TimeZone: " + TimeZone.getDefault().getDisplayName() + "/" + TimeZone.getDefault().getID() + "/GMT " + TimeZone.getDefault().getRawOffset()/60/60/1000;
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Returns "0" if the package lookup fails.
     */
    public static String getVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {e.printStackTrace(); return "0";}
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {e.printStackTrace(); return 0;}
    }

    public static Context getAppContext() {
        return HandyApplication.appContext;
    }

    /**
     * Does nothing on a matching emulator. Otherwise it builds a string of the exception's class
     * name and message, and adds the first stack frame whose text contains "Caused by:".
     */
    public void logException(Throwable ex, boolean fatal) {
        if (isEmulator()) return;
        StackTraceElement[] elements = ex.getStackTrace();
        String log = ex.getClass().getSimpleName() + ", " + (ex.getMessage() == null ? "" : ex.getMessage());
        for (StackTraceElement se : elements) {
            if (se.toString().contains("Caused by:")) {
                log = log + se.toString(); break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Channels exist only from API 26, so older versions skip this. The channel id and its visible
     * name are both "HandyMoneyChannel".
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel("HandyMoneyChannel", "HandyMoneyChannel", NotificationManager.IMPORTANCE_DEFAULT);
            notifChannel.enableLights(true);
            notifChannel.enableVibration(true);
            notifChannel.setLightColor(Color.BLUE);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifManager.createNotificationChannel(notifChannel);
        }
    }

    @Override
    public void onCreate() {
        // The crash handler is installed first, so failures in the remaining setup reach it.
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        //получаем контекст приложения
        HandyApplication.appContext = getApplicationContext();

        // Built from the runtime package name, so it follows whatever applicationId the build
        // uses.
        storeUrl = "https://play.google.com/store/apps/details?id=" + getAppContext().getPackageName();

        //настройка Firebase
        com.google.firebase.FirebaseApp.initializeApp(appContext);
        // Firebase requires persistence to be set before any other use of the database instance,
        // so this call must stay ahead of the first database reference.
        com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        createNotificationChannel();

    }

}
