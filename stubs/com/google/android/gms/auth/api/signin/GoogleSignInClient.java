// Stand-in for Play services' GoogleSignInClient: starts a local sign-in and signs out (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The system account chooser; pass its result to GoogleSignIn.getSignedInAccountFromIntent,
     * which grants the scopes asked for here.
     */
    public Intent getSignInIntent() {
        Set<String> requested = new HashSet<>();
        for (Scope scope : options.scopes) {
            requested.add(scope.getScopeUri());
        }
        GoogleSignIn.prefs(context).edit().putStringSet("requested", requested).apply();
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove("email").remove("scopes").apply();
        return Tasks.forResult(null);
    }
}
