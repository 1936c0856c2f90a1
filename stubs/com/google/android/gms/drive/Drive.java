// Stand-in for the legacy Drive Android API entry point (Play services). Each signed-in account's
// Drive is a folder on this machine: <app files dir>/drive/<account e-mail> (see DriveResourceClient).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

public final class Drive {

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        // The context and account are ignored, and this client does nothing.
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new File(new File(context.getFilesDir(), "drive"), account.getEmail()));
    }
}
