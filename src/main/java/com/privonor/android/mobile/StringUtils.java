/*
 * Formats text with Locale.ROOT, so digits and decimal points come out the same whatever the
 * device locale.
 */
package com.privonor.android.mobile;

import java.util.Locale;

final class StringUtils {

    private StringUtils() {}

    /**
     * Without arguments the text is returned as it is, so a '%' in a preformatted message is kept.
     */
    public static String format(String format, Object... args) {
        return (args == null || args.length == 0) ? format : String.format(Locale.ROOT, format, args);
    }
}
