// Stand-in for Nearby Connections' Strategy: advertisers are found only by discoverers of the same one.
package com.google.android.gms.nearby.connection;

public final class Strategy {

    /**
     * The real Strategy also has P2P_CLUSTER and P2P_POINT_TO_POINT.
     */
    public static final Strategy P2P_STAR = new Strategy("P2P_STAR");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
