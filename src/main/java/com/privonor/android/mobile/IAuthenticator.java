package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the JWT cache that subclasses reach through getJWTCache.
 */
abstract class IAuthenticator {

    /**
     * A cache of fetched JWTs.
     */
    private final JWTCache jwtCache;

    protected IAuthenticator(JWTCache jwtCache) {
        this.jwtCache = jwtCache;
    }

    /**
     * Poll this authenticator and check if it allows for authentication token to be refreshed from
     * the given {@code authToken}.
     *
     * @return Returns an {@link AuthRefreshToken} iff it is allowed to refresh the given token,
     * otherwise {@link Optional#empty()}.
     */
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken);

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool pool);

    protected JWTCache getJWTCache() {
        return jwtCache;
    }

    /**
     * @return {@code true} iff the value of the given {@code authToken} has expired.
     */
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // Expiry is judged against the JWT cache, and authToken must not be null.
        return authToken.getValue().isExpired(getJWTCache());
    }

    /**
     * The refreshToken passed in is expected to come from allowsAuthTokenRefresh.
     */
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken refreshToken, Context context, ThreadPool pool);

}
