/*
 * Tells virtual goods apart from virtual currencies.
 */
package com.privonor.android.mobile;

enum PrivonorItemType {
    VIRTUAL_GOOD,
    VIRTUAL_CURRENCY
}
