/*
 * Binder interface of five calls, each passing one or two strings, optionally a payload, and an r
 * callback.
 */
package com.google.firebase.auth.a.a;

import android.os.IInterface;

public interface t extends IInterface {
    void a(String value, r callbacks);

    void a(String value, com.google.firebase.auth.a_2 payload, r callbacks);

    void a(String first, String second, r callbacks);

    void b(String value, r callbacks);

    void b(String first, String second, r callbacks);
}
