// Stand-in for Play services' Nearby entry point. Nearby Connections here joins endpoints that live
// in this process (see LocalConnections): no radio, no Google Play services app.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {

    public static final Api CONNECTIONS_API = new Api("Nearby.CONNECTIONS_API");

    public static final Connections Connections = new LocalConnections();

    private Nearby() {
    }
}
