// Stand-in for Nearby Connections' AdvertisingOptions.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    private final Strategy strategy;

    public AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public Strategy getStrategy() {
        return strategy;
    }
}
