/*
 * Single method returning a g of o for a boolean flag.
 */
package com.google.firebase.b;

import com.google.android.gms.f.g;
import com.google.firebase.auth.o;

public interface a_2 {
    g<o> a(boolean flag);
}
