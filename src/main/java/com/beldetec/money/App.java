package com.beldetec.money;

import android.content.SharedPreferences;

/**
 * App-wide access to the default shared preferences.
 */
public final class App {

    private App() {
    }

    public static SharedPreferences getDefaultPrefs() {
        return BaseActivity.getDefaultPrefs();
    }
}
