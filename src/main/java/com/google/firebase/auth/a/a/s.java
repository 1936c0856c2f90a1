/*
 * Abstract binder stub for the callback interface r, registered under the descriptor string passed
 * to its superclass. It turns incoming transaction codes into calls on its own callback methods.
 * Codes 1 to 13 each select one overload, and each argument is built from the request parcel with
 * q.a and a CREATOR, or with readString.
 */
package com.google.firebase.auth.a.a;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.d.d.b;
import com.google.android.gms.d.d.d;
import com.google.android.gms.d.d.j;
import com.google.android.gms.d.d.l;
import com.google.android.gms.d.d.q;

public abstract class s extends l implements r {
    public s() {
        super("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                a(q.a(data, d.CREATOR));
                break;
            case 2:
                a(q.a(data, d.CREATOR), q.a(data, b.CREATOR));
                break;
            case 3:
                a(q.a(data, com.google.android.gms.d.d.t.CREATOR));
                break;
            case 4:
                a(q.a(data, j.CREATOR));
                break;
            case 5:
                a(q.a(data, Status.CREATOR));
                break;
            case 6:
                a();
                break;
            case 7:
                b();
                break;
            case 8:
                a(data.readString());
                break;
            case 9:
                b(data.readString());
                break;
            case 10:
                a(q.a(data, com.google.firebase.auth.p.CREATOR));
                break;
            case 11:
                c(data.readString());
                break;
            case 12:
                a(q.a(data, Status.CREATOR), q.a(data, com.google.firebase.auth.p.CREATOR));
                break;
            case 13:
                c();
                break;
            default:
                return false;
        }
        return true;
    }
}
