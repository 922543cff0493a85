/*
 * Declares only an empty nested Result class; no payment behaviour lives here.
 */
package com.privonor.android.payments;

/**
 * Named only in the purchase contract; its members live outside this part.
 */
public final class XPayments {
    public static final class Result {
    }
}
