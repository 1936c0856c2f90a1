/*
 * Client-side proxy for t. Each method takes a fresh parcel from the inherited a(), writes its
 * strings, then any payload, then the callback through q.a. It then sends the parcel with a fixed
 * transaction code through a(int, Parcel). The write order must match the order in which the
 * receiving side reads.
 */
package com.google.firebase.auth.a.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.d.d.q;

final class u extends com.google.android.gms.d.d.a_2 implements t {
    u(IBinder binder) {
        super(binder, "com.google.firebase.auth.api.internal.IFirebaseAuthService");
    }

    @Override
    public final void a(String value, r callbacks) {
        Parcel parcel = a();
        parcel.writeString(value);
        q.a(parcel, callbacks);
        a(1, parcel);
    }

    @Override
    public final void a(String value, com.google.firebase.auth.a_2 payload, r callbacks) {
        Parcel parcel = a();
        parcel.writeString(value);
        q.a(parcel, payload);
        q.a(parcel, callbacks);
        a(28, parcel);
    }

    @Override
    public final void a(String first, String second, r callbacks) {
        Parcel parcel = a();
        parcel.writeString(first);
        parcel.writeString(second);
        q.a(parcel, callbacks);
        a(7, parcel);
    }

    @Override
    public final void b(String value, r callbacks) {
        Parcel parcel = a();
        parcel.writeString(value);
        q.a(parcel, callbacks);
        a(17, parcel);
    }

    @Override
    public final void b(String first, String second, r callbacks) {
        Parcel parcel = a();
        parcel.writeString(first);
        parcel.writeString(second);
        q.a(parcel, callbacks);
        a(8, parcel);
    }
}
