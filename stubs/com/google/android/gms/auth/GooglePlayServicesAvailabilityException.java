// Stand-in for Play services auth's GooglePlayServicesAvailabilityException. The served
// GoogleAccountCredential catches it and calls getConnectionStatusCode; the local stand-ins are
// always available, so nothing here throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
