// Stand-in for Play services' GoogleSignInAccount: the locally signed-in account (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
    }

    public String getEmail() {
        // Always set here, even without requestEmail, for which Play services gives null.
        return email;
    }

    // A local account has no profile: its name is the e-mail's local part.
    public String getDisplayName() {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
