// Stand-in for Nearby Connections' DiscoveredEndpointInfo: the name an advertiser goes by.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {

    private final String endpointName;

    /**
     * The real class also gives the service id.
     */
    public DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
