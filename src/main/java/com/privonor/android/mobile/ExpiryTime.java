/*
 * Compares a stored expiry second with the wall clock on every call, so the same instance turns
 * passed as time goes on.
 */
package com.privonor.android.mobile;

/**
 * A token's expiry as a wall-clock instant in epoch seconds, as a JWT's "exp" claim gives it.
 */
final class ExpiryTime {
    private final long epochSecs;

    private ExpiryTime(long epochSecs) {
        this.epochSecs = epochSecs;
    }

    public static ExpiryTime ofEpochSecs(long epochSecs) {
        return new ExpiryTime(epochSecs);
    }

    /**
     * A token is no longer valid from its "exp" second on.
     */
    public boolean hasPassed() {
        // Integer division truncates milliseconds to whole seconds, so an exp of 100 counts as
        // passed from 100.000 s on.
        return System.currentTimeMillis() / 1000L >= epochSecs;
    }
}
