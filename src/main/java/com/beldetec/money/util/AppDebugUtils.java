/*
 * Checks a fixed list of file paths and reports whether any of them exists.
 */
package com.beldetec.money.util;

import java.io.File;

public class AppDebugUtils {
    /**
     * True when an su binary lies in one of the usual places; HandyApplication marks the device
     * info with "r" then.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su"};
        for (String path : paths) {
            // Only existence is tested, and the first path found ends the scan.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
