/*
 * Holds a token in a NonEmptyString, so an empty TokenValue can't be built; expiry is judged by
 * decoding through a JWTCache.
 */
package com.privonor.android.mobile;

/**
 * A raw, non-empty token string; toString gives the token itself.
 */
final class TokenValue {
    private final NonEmptyString value;

    private TokenValue(NonEmptyString value) {
        this.value = value;
    }

    /**
     * Empty input gives a Left with "Token value cannot be empty". The NonEmptyString overload has
     * no check because its argument is already non-empty.
     */
    public static Either<Error, TokenValue> of(String value) {
        return NonEmptyString.of(value, () -> Error.of("Token value cannot be empty")).mapRight(TokenValue::new);
    }

    public static TokenValue of(NonEmptyString value) {
        return new TokenValue(value);
    }

    /**
     * True only when the token decodes through the cache and its "exp" has passed. A token that
     * doesn't decode, or has no "exp", is not judged expired.
     */
    public boolean isExpired(JWTCache jwtCache) {
        return jwtCache.decode(value.toString()).asRight()
                .flatMap(DecodedJWT::getExpiryTime)
                .map(ExpiryTime::hasPassed)
                .orElse(false);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
