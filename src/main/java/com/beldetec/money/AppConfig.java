package com.beldetec.money;

/**
 * Build and tier switches read by the services, which have no activity: the same answers as
 * {@link PinLockActivity}.
 */
public final class AppConfig {

    private AppConfig() {
    }

    public static boolean isLoggingEnabled() {
        return PinLockActivity.isLoggingEnabled();
    }

    /** The tier check of PinLockActivity (B18 at least 27). */
    public static boolean isTierAtLeast27() {
        return PinLockActivity.isTierAtLeast27();
    }
}
