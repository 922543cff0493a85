/*
 * Parses a social provider name into its enum constant.
 */
package com.privonor.android.mobile;

import java.util.Locale;

final class LoginUtils {

    private LoginUtils() {}

    enum SocialProvider {
        BABKA,
        PRIVONOR;

        /**
         * Matches the provider's name, ignoring case.
         */
        static Either<Error, SocialProvider> parse(String value) {
            for (final SocialProvider provider : values()) {
                // Upper-casing with Locale.ROOT keeps matching the same under locales with special
                // casing rules. A null value never matches, so it gives the Left.
                if (provider.name().equals(value == null ? null : value.toUpperCase(Locale.ROOT))) {
                    return Either.right(provider);
                }
            }
            return Either.left(Error.of("Unknown social provider: '%s'", value));
        }
    }
}
