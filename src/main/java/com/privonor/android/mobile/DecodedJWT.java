/*
 * Decodes the payload segment of a JWT into JSON and extracts the expiry and any social-login data
 * from it. parse splits the raw token on dots, decodes the second segment as URL-safe Base64,
 * parses it as JSON and hands it to fromJson. It returns an error for an empty token, fewer than
 * two segments, or any decoding or JSON failure. Nullable fields are exposed as Optionals.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.JSONObject;

final class DecodedJWT {
    private final JSONObject json;
    private final ExpiryTime expiryTime;
    private final Social social;

    private DecodedJWT(JSONObject json, ExpiryTime expiryTime, Social social) {
        this.json = json;
        this.expiryTime = expiryTime;
        this.social = social;
    }

    private static DecodedJWT fromJson(JSONObject json) {
        // Social data exists only when "type" equals "social" ignoring case and "provider" parses
        // to BABKA or PRIVONOR. Otherwise it stays null.
        final var socialOptional = NonEmptyString.of(json.optString("type"))
            .filter(value -> value.toString().equalsIgnoreCase("social"))
            .flatMap(value ->
                NonEmptyString.of(json.optString("provider"))
                    .flatMap(providerString ->
                        LoginUtils.SocialProvider.parse(providerString.toString())
                            .asRight()
                            .filter(
                                provider -> provider == LoginUtils.SocialProvider.BABKA ||
                                    provider == LoginUtils.SocialProvider.PRIVONOR)
                    )
            )
            .map(provider -> {
                // Missing or invalid token values become null rather than dropping the Social
                // object, so a social claim can exist with neither token.
                final var token = TokenValue.of(json.optString("social_access_token"))
                    .asRight()
                    .map(AuthToken::of);
                final var refreshToken = TokenValue.of(json.optString("social_refresh_token"))
                    .asRight()
                    .map(AuthRefreshToken::of);
                return new Social(provider, token.orElse(null), refreshToken.orElse(null));
            });

        return new DecodedJWT(
            json,
            parseExpiryTime(json).orElse(null),
            socialOptional.orElse(null)
        );
    }

    public static Either<Error, DecodedJWT> parse(final String rawToken) {
        Logger.debug("[DecodedJWT] Decoding token");

        return NonEmptyString.of(rawToken, () -> Error.of("Invalid raw token string."))
            .flatMapRight(item -> {
                // split takes a regex, hence the escaped dot. "a.b" gives two parts and passes,
                // while "a." gives one part, because split drops trailing empty strings, and
                // fails.
                final var parts = item.toString().split("\\.");
                return (parts.length < 2)
                    ? Either.left(Error.of("Invalid JWT format."))
                    : Either.right(parts);
            })
            .flatMapRight((parts) -> {
                try {
                    // Only parts[1], the payload, is decoded; URL_SAFE selects the - and _
                    // alphabet used in JWT segments.
                    final var data = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
                    final var json = new JSONObject(new String(data, StandardCharsets.UTF_8));

                    if (Logger.isAllowed(LogLevel.DEBUG)) {
                        // Only the claim names; values may hold tokens.
                        Logger.debug("[DecodedJWT] Decoded JSON keys: %s", json.names());
                    }

                    return Either.right(DecodedJWT.fromJson(json));
                } catch (Exception e) {
                    final var error = Error.of(e, "Failed to decode JWT payload.");
                    return Either.left(error);
                }
            });
    }

    /**
     * exp is read as epoch seconds. An absent or non-numeric exp falls back to -1 and is dropped,
     * as is any negative value; an exp of 0 is kept.
     */
    private static Optional<ExpiryTime> parseExpiryTime(JSONObject json) {
        return Optional.ofNullable(json)
            .map(it -> it.optLong("exp", -1L))
            .filter(expSecs -> expSecs > -1L)
            .map(ExpiryTime::ofEpochSecs);
    }

    public Optional<ExpiryTime> getExpiryTime() {
        return Optional.ofNullable(expiryTime);
    }

    public JSONObject getJson() {
        return json;
    }

    public Optional<Social> getSocial() {
        return Optional.ofNullable(social);
    }

    /**
     * When built by fromJson, the provider is BABKA or PRIVONOR; either token may be absent.
     */
    public static final class Social {
        private final LoginUtils.SocialProvider provider;
        private final AuthToken token;
        private final AuthRefreshToken refreshToken;

        private Social(
            LoginUtils.SocialProvider provider,
            AuthToken token,
            AuthRefreshToken refreshToken
        ) {
            this.provider = provider;
            this.token = token;
            this.refreshToken = refreshToken;
        }

        public LoginUtils.SocialProvider getProvider() {
            return provider;
        }

        public Optional<AuthRefreshToken> getRefreshToken() {
            return Optional.ofNullable(refreshToken);
        }

        public Optional<AuthToken> getToken() {
            return Optional.ofNullable(token);
        }
    }
}
