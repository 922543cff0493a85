/*
 * Wraps a TokenValue behind a factory; getValue returns the wrapped value unchanged.
 */
package com.privonor.android.mobile;

/**
 * The token that authorizes calls to the store API.
 */
final class AuthToken {
    private final TokenValue value;

    private AuthToken(TokenValue value) {
        this.value = value;
    }

    public static AuthToken of(TokenValue value) {
        return new AuthToken(value);
    }

    public TokenValue getValue() {
        return value;
    }
}
