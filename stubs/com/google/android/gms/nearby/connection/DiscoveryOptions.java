// Stand-in for Nearby Connections' DiscoveryOptions.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    private final Strategy strategy;

    public DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public Strategy getStrategy() {
        return strategy;
    }
}
