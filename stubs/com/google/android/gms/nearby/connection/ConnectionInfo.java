// Stand-in for Nearby Connections' ConnectionInfo: the name the other endpoint goes by.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {

    private final String endpointName;

    /**
     * The real ConnectionInfo also gives an authentication token.
     */
    public ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
