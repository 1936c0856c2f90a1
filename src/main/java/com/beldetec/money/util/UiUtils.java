/*
 * Static pass-throughs to AppUtils, so the builders depend only on these three signatures and get
 * exactly AppUtils's results.
 */
package com.beldetec.money.util;

import android.content.Context;

/**
 * Size and theme helpers of the table and icon builders; the work is done by {@link AppUtils}.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /** Text size of the form fields, in pixels. */
    public static float getFormTextSize(final Context context) {
        return AppUtils.getFormTextSize(context);
    }

    /**
     * Divides by the system display density.
     */
    public static float pxToDp(final float px) {
        return AppUtils.pxToDp(px);
    }

    /** Colour of a theme attribute of the context's theme. */
    public static int getThemeColor(final Context context, final int attr) {
        return AppUtils.getThemeColor(context, attr);
    }
}
