// Stand-in for Nearby Connections' Payload (bytes payloads only).
package com.google.android.gms.nearby.connection;

public final class Payload {

    private final byte[] bytes;

    /**
     * This stub holds bytes only; real payloads also carry an id, files and streams.
     */
    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes.clone());
    }

    public byte[] asBytes() {
        return bytes;
    }
}
