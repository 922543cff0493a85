/*
 * Wraps a raw JWT string that has only been checked as non-empty, and exposes it as text or as an
 * AuthToken. parse yields Left, with the token in the message, whenever NonEmptyString.of rejects
 * it; no decoding happens here.
 */
package com.privonor.android.mobile;

public final class JWT {

    public static Either<Error, JWT> parse(String token) {
        return Either.ofOptional(NonEmptyString.of(token), () -> Error.of("Failed to parse JWT token: '%s'", token)).mapRight(JWT::new);
    }

    private final NonEmptyString tokenNe;

    private JWT(NonEmptyString tokenNe) {
        this.tokenNe = tokenNe;
    }

    public String getToken() {
        return tokenNe.getString();
    }

    public AuthToken toAuthToken() {
        return AuthToken.of(TokenValue.of(tokenNe));
    }

}
