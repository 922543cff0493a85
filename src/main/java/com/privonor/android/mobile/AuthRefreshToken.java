/*
 * Wraps the TokenValue of a refresh token. The only way to build one is the of factory, and
 * nothing here reads the value back.
 */
package com.privonor.android.mobile;

/**
 * The token that an authenticator trades for a new AuthToken.
 */
final class AuthRefreshToken {
    private final TokenValue value;

    private AuthRefreshToken(TokenValue value) {
        this.value = value;
    }

    public static AuthRefreshToken of(TokenValue value) {
        return new AuthRefreshToken(value);
    }
}
