// Stand-in for Play services' GoogleApiAvailability. No Google Play services app runs here; the
// services the app uses are the local stand-ins beside this file, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    // A plain dialog naming the error; there is no services app to update or enable here.
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // requestCode is unused, so no activity result follows this dialog, unlike Play services'
        // error dialog.
        return new AlertDialog.Builder(activity)
                .setMessage(GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
