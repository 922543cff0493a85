package com.privonor.android.mobile;

/**
 * Named only in the purchase and authenticator contracts; its members live outside this part.
 */
final class Purchase {
}
