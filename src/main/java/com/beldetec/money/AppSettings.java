package com.beldetec.money;

import android.content.SharedPreferences;

/**
 * The app's settings, for classes outside the activities.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /** The default shared preferences, as {@link BaseActivity#getDefaultPrefs()}. */
    public static SharedPreferences getPreferences() {
        return BaseActivity.getDefaultPrefs();
    }
}
