/*
 * Gives sync code the connectivity check by delegating to the static BaseFragment.isCellular; it
 * keeps no state of its own.
 */
package com.beldetec.money;

import android.content.Context;

/**
 * Network state checks for the sync classes.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True without a Wi-Fi, Ethernet or mobile connection, as {@link BaseFragment#isCellular}. */
    public static boolean isCellular(Context context) {
        return BaseFragment.isCellular(context);
    }
}
