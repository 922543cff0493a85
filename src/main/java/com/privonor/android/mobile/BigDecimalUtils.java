/*
 * Parses decimal text into an Either instead of throwing.
 */
package com.privonor.android.mobile;

import java.math.BigDecimal;

final class BigDecimalUtils {

    private BigDecimalUtils() {}

    public static Either<Error, BigDecimal> fromString(String text) {
        try {
            return Either.right(new BigDecimal(text));
        } catch (NumberFormatException | NullPointerException e) {
            return Either.left(Error.of(e, "Not a decimal number: '%s'", text));
        }
    }
}
