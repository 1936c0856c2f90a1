// Stand-in for Play services' GoogleAuthUtil, the token source of the served GoogleAccountCredential
// (Drive REST client). Tokens are handed only for the account signed in through the local
// GoogleSignIn stand-in; each account and scope gets a random token kept in private preferences
// until clearToken drops it (the credential clears a token the server refused with 401).
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String PREFS = "com.google.android.gms.auth.tokens";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getEmail())) {
            // The user mends this by picking (signing in with) the account.
            throw new UserRecoverableAuthException("NeedPermission",
                    AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = accountName + " " + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // This token never expires, while Play services' access tokens expire and are then
            // renewed.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue().equals(token)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
