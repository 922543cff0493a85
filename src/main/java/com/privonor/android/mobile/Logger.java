/*
 * Writes SDK messages to Android's Log under one tag, filtered by a level set through init. Each
 * formatting method checks isAllowed before calling StringUtils.format, so suppressed messages are
 * never formatted. The Error overloads choose the throwable variant when one is attached. The
 * D-suffixed variants put a DEBUG check in front of the ERROR, WARN or INFO check, so they print
 * only when both levels are allowed.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
    /**
     * Governs every level ordered at or before DEBUG: if it were false, those levels would never
     * pass isAllowed, whatever init sets.
     */
    static final boolean ALLOW_DEBUG_AND_MORE_EXPLICIT_LEVEL = true;

    static final String TAG = "PrivonorMobileSDK";
    /**
     * volatile, so a level set by init on one thread is seen by logging calls on other threads; it
     * starts at ERROR.
     */
    private static volatile LogLevel logLevel = LogLevel.ERROR;

    public static void debug(@Nonnull final Error error) {
        if (error.throwable != null) {
            // The message is passed as the format string with no arguments.
            debug(error.throwable, error.message);
        } else {
            debug(error.message);
        }
    }

    public static void debug(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(null, StringUtils.format(format, args));
        }
    }

    public static void debug(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(throwable, StringUtils.format(format, args));
        }
    }

    private static void debugImpl(@Nullable final Throwable throwable, @Nonnull final String text) {
        if (throwable != null) {
            Log.d(TAG, text, throwable);
        } else {
            Log.d(TAG, text);
        }
    }

    public static void error(@Nonnull final Error error) {
        if (error.throwable != null) {
            error(error.throwable, error.message);
        } else {
            error(error.message);
        }
    }

    public static void error(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(null, StringUtils.format(format, args));
        }
    }

    public static void error(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(throwable, StringUtils.format(format, args));
        }
    }

    public static void errorD(@Nonnull final Error error) {
        // Both DEBUG and ERROR must be allowed before anything is printed.
        if (isAllowed(LogLevel.DEBUG)) {
            error(error);
        }
    }

    public static void errorD(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            error(format, args);
        }
    }

    public static void errorD(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.DEBUG)) {
            error(throwable, format, args);
        }
    }

    private static void errorImpl(@Nullable final Throwable throwable, @Nonnull final String text) {
        if (throwable != null) {
            Log.e(TAG, text, throwable);
        } else {
            Log.e(TAG, text);
        }
    }

    public static void info(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(null, StringUtils.format(format, args));
        }
    }

    public static void info(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(throwable, StringUtils.format(format, args));
        }
    }

    public static void infoD(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            info(format, args);
        }
    }

    private static void infoImpl(@Nullable final Throwable throwable, @Nonnull final String text) {
        if (throwable != null) {
            Log.i(TAG, text, throwable);
        } else {
            Log.i(TAG, text);
        }
    }

    public static void init(@Nonnull final LogLevel logLevel) {
        Logger.logLevel = logLevel;
        // Logged after the assignment, so it appears only if INFO passes the new level.
        info("Set log level to '%s'", logLevel);
    }

    public static boolean isAllowed(@Nonnull final LogLevel level) {
        final boolean allowed;
        // Compares by LogLevel's declaration order: a level passes when it is ordered at or after
        // the configured one. For example, after init(WARN), a call checked against WARN passes
        // because compareTo gives 0.
        if (level.compareTo(logLevel) >= 0) {
            // Levels at or before DEBUG in that order also need the constant flag; all others pass
            // once they clear the first check.
            if (level.compareTo(LogLevel.DEBUG) <= 0) {
                allowed = ALLOW_DEBUG_AND_MORE_EXPLICIT_LEVEL;
            } else {
                allowed = true;
            }
        } else {
            allowed = false;
        }
        return allowed;
    }

    public static void verbose(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.VERBOSE)) {
            verboseImpl(null, StringUtils.format(format, args));
        }
    }

    private static void verboseImpl(@Nullable final Throwable throwable, @Nonnull final String text) {
        if (throwable != null) {
            Log.v(TAG, text, throwable);
        } else {
            Log.v(TAG, text);
        }
    }

    public static void warn(@Nonnull final Error error) {
        if (error.throwable != null) {
            warn(error.throwable, error.message);
        } else {
            warn(error.message);
        }
    }

    public static void warn(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(null, StringUtils.format(format, args));
        }
    }

    public static void warn(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(throwable, StringUtils.format(format, args));
        }
    }

    public static void warnD(@Nonnull final Error error) {
        // Same double gate as errorD.
        if (isAllowed(LogLevel.DEBUG)) {
            warn(error);
        }
    }

    public static void warnD(@Nonnull final String format, @Nonnull final Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            warn(format, args);
        }
    }

    public static void warnD(
        @Nonnull final Throwable throwable,
        @Nonnull final String format,
        @Nonnull final Object... args
    ) {
        if (isAllowed(LogLevel.DEBUG)) {
            warn(throwable, format, args);
        }
    }

    private static void warnImpl(@Nullable final Throwable throwable, @Nonnull final String text) {
        if (throwable != null) {
            Log.w(TAG, text, throwable);
        } else {
            Log.w(TAG, text);
        }
    }
}
