// Stand-in for Firebase Auth's AuthResult: what a successful sign-in or sign-up hands back (the
// app reads the signed-in user from FirebaseAuth.getCurrentUser instead).
package com.google.firebase.auth;

public interface AuthResult {
}
