/*
 * Declares two nested final classes that have no members.
 */
package com.privonor.android.mobile;

/**
 * The store's item and order types, named only as types in this part.
 */
final class StoreApi {
    static final class VirtualItem {
    }

    static final class OrderStatus {
    }
}
