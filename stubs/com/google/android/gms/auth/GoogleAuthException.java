// Stand-in for Play services auth's GoogleAuthException (the served GoogleAccountCredential catches it).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
