/*
 * Forwards to BaseActivity.getDefaultPrefs, so code outside activities reaches the same
 * preferences; nothing is cached here.
 */
package com.beldetec.money;

import android.content.SharedPreferences;

/**
 * Gives the app's default shared preferences.
 */
public final class PreferenceProvider {

    private PreferenceProvider() {
    }

    public static SharedPreferences getDefaultPrefs() {
        return BaseActivity.getDefaultPrefs();
    }
}
