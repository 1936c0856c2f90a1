// Stand-in for Play services' GoogleSignIn. No Google Play services app runs here: the signed-in
// account (its e-mail and granted scopes) is kept in private preferences of this app. Signing in is
// picking an account of type "com.google" with the system chooser that
// GoogleSignInClient.getSignInIntent returns; getSignedInAccountFromIntent reads the chosen name
// from the result and grants it the scopes the client asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

    static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "com.google.android.gms.signin";
    private static final Set<String> NONE = Collections.emptySet();

    // The sign-in result carries no context, so the client that made the sign-in intent leaves it here.
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet("scopes", NONE)) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, scopes);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || appContext == null) {
            // A chooser closed without a pick fails with CANCELED here, while Play services
            // reports GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No account was chosen")));
        }
        SharedPreferences prefs = prefs(appContext);
        Set<String> scopes = new HashSet<>(prefs.getStringSet("requested", NONE));
        if (name.equals(prefs.getString("email", null))) {
            scopes.addAll(prefs.getStringSet("scopes", NONE));
        }
        prefs.edit().putString("email", name).putStringSet("scopes", scopes).remove("requested").apply();

        // The served GoogleAccountCredential looks the account up in the AccountManager.
        AccountManager accountManager = AccountManager.get(appContext);
        boolean known = false;
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            known |= account.name.equals(name);
        }
        if (!known) {
            try {
                accountManager.addAccountExplicitly(new Account(name, ACCOUNT_TYPE), null, null);
            } catch (SecurityException ignored) {
                // Only the owner of the account type may add accounts on a device.
            }
        }
        return Tasks.forResult(getLastSignedInAccount(appContext));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
