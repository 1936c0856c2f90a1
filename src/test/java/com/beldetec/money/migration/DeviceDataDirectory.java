/*
 * Robolectric shadow of Environment whose getDataDirectory returns the static root, so a test can
 * move the device data directory into a folder of its own.
 */
package com.beldetec.money.migration;

import android.os.Environment;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's data directory: on a device /data/data/<package> is the app's own data dir, where
 * BackupFragment reads and writes the database file. Robolectric keeps that dir elsewhere and
 * answers "/data"; a test points this at a folder whose data/<package> leads to the app's dir.
 */
@Implements(Environment.class)
public class DeviceDataDirectory extends ShadowEnvironment {

    /**
     * Shared static state, visible to the package's tests; nothing in this class restores it after
     * a test.
     */
    static File root = new File("/data");

    @Implementation
    protected static File getDataDirectory() {
        return root;
    }
}
