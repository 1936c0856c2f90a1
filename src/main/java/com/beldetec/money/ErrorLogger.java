package com.beldetec.money;

import android.content.Context;

/**
 * Records an error as an ERROR notification row (T28) that the user sees on the dashboard.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logErrorToDatabase(Context context, Throwable e, String text) {
        BaseActivity.logErrorToDatabase(context, e, text);
    }
}
