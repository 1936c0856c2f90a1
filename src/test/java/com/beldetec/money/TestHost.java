package com.beldetec.money;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device does for an installed app and Robolectric leaves out: the package carries the
 * certificate it was signed with (a debug certificate here, not the maker's).
 */
public final class TestHost {

    private TestHost() {
    }

    public static void install() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name);
        info.signatures = new Signature[] {new Signature("308201a2a00302010202")};
    }
}
