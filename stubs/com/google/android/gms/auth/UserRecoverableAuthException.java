// Stand-in for Play services auth's UserRecoverableAuthException: an auth error the user can mend
// through the intent it carries (the served GoogleAccountCredential calls getIntent).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
