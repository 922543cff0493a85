/*
 * Declares ProductDetails and a nested BundleDetails type; neither holds state or behaviour in
 * this code.
 */
package com.privonor.android.mobile;

/**
 * Named only in the purchase contract; its members live outside this part.
 */
final class ProductDetails {
    static final class BundleDetails {
    }
}
