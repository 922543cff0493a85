/*
 * Holds the id in a final public int, set once by the package-private constructor.
 */
package com.privonor.android.mobile;

/**
 * The store project that API paths are built under.
 */
final class ProjectId {
    public final int value;

    ProjectId(int value) {
        this.value = value;
    }
}
