// Stand-in for Nearby Connections' PayloadTransferUpdate. In one process a bytes payload arrives
// whole, so no update is ever sent; the type is here for PayloadCallback.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {

    private PayloadTransferUpdate() {
    }
}
