/*
 * Pairs an Error with a recoverable flag; toString shows the flag only when it is set.
 */
package com.privonor.android.mobile;

/**
 * The outcome of a failed billing call, and whether trying it again may succeed.
 */
final class BillingResult {
    private final Error error;
    private final boolean recoverable;

    private BillingResult(Error error, boolean recoverable) {
        this.error = error;
        this.recoverable = recoverable;
    }

    public static BillingResult of(Error error, boolean recoverable) {
        return new BillingResult(error, recoverable);
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    @Override
    public String toString() {
        return "BillingResult(" + error + (recoverable ? ", recoverable)" : ")");
    }
}
