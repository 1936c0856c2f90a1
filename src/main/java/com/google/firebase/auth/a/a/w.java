/*
 * Factory used by the API client builder: it casts the untyped options to x and builds a p client
 * from the context, looper, settings and both callbacks.
 */
package com.google.firebase.auth.a.a;

import android.content.Context;
import android.os.Looper;

final class w extends com.google.android.gms.common.api.a_2.a_3 {
    w() {
    }

    @Override
    public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper,
            com.google.android.gms.common.internal.f settings, Object options,
            com.google.android.gms.common.api.f.b callbacks,
            com.google.android.gms.common.api.f.c listener) {
        // Options of any other type throw ClassCastException here.
        x clientOptions = (x) options;
        return new p(context, looper, settings, clientOptions, callbacks, listener);
    }
}
