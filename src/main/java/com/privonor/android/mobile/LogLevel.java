/*
 * Five severities, ordered by ordinal() from VERBOSE at 0 to ERROR at 4.
 */
package com.privonor.android.mobile;

/**
 * Declaration order runs from the most to the least verbose; Logger compares levels by it.
 */
enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
