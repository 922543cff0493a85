/*
 * An error message with an optional cause. The format factories build the message through
 * StringUtils.format, and toString appends the cause in parentheses when there is one.
 */
package com.privonor.android.mobile;

/**
 * An error message with an optional cause. It shadows java.lang.Error inside this package.
 */
final class Error {
    public final String message;
    public final Throwable throwable;

    private Error(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * A call with a single String picks this overload rather than the varargs one, so that text is
     * stored as it is and never passed through the formatter.
     */
    public static Error of(String message) {
        return new Error(message, null);
    }

    public static Error of(String format, Object... args) {
        return new Error(StringUtils.format(format, args), null);
    }

    public static Error of(Throwable throwable, String format, Object... args) {
        return new Error(StringUtils.format(format, args), throwable);
    }

    @Override
    public String toString() {
        return (throwable != null) ? message + " (" + throwable + ")" : message;
    }
}
