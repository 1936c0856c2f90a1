// Stand-in for Play services' GoogleSignInOptions: the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {

    /**
     * No scopes here, while Play services' DEFAULT_SIGN_IN asks for the openid and profile scopes.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<Scope>());

    final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {

        private final Set<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes));
        }
    }
}
