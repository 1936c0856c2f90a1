// Stand-in for Firebase Auth's FirebaseUser: an account of the local store (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * The real FirebaseUser also has getEmail and more.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<Void> delete() {
        return auth.delete(uid);
    }
}
