/*
 * Tests token parsing and the decode cache. The token helpers build unsigned three-part tokens
 * from JSON claims. JWT.parse and DecodedJWT.parse read claims such as exp and the social-login
 * fields, and JWTCache keeps decoded tokens by their string, dropping them by capacity, age,
 * memory-trim level and shutdown. Cache hits are told apart from fresh decodes by identity:
 * assertSame means the earlier instance came back. Robolectric's clock is advanced to age entries.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    private static final String A = "a";
    private static final String B = "b";
    private static final String C = "c";

    static String token(JSONObject claims) {
        // JWT parts use URL-safe Base64 without padding or line breaks. The trailing "sig" is a
        // fixed placeholder, and parsing still succeeds, so these parsers do not verify
        // signatures.
        final int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    private static String token(String subject) throws Exception {
        return token(new JSONObject().put("sub", subject));
    }

    private static JWTCache newCache(int capacity, Long ttlMillis) {
        return CustomTabsTest.right(JWTCache.create(RuntimeEnvironment.getApplication(), capacity, ttlMillis));
    }

    private static DecodedJWT decode(JWTCache cache, String subject) throws Exception {
        return CustomTabsTest.right(cache.decode(token(subject)));
    }

    @Test
    public void decodedTokenTellsWhetherItExpired() throws Exception {
        final long nowSecs = System.currentTimeMillis() / 1000L;
        final JWTCache cache = newCache(0, null);
        // exp is in seconds since the epoch: here one minute ago and one hour ahead.
        final AuthToken past = CustomTabsTest.right(JWT.parse(token(new JSONObject().put("exp", nowSecs - 60)))).toAuthToken();
        final AuthToken future = CustomTabsTest.right(JWT.parse(token(new JSONObject().put("exp", nowSecs + 3600)))).toAuthToken();

        // An authenticator judges expiry through its cache; its abstract members play no part here.
        final IAuthenticator authenticator = new IAuthenticator(cache) {
            @Override
            public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
                return Optional.empty();
            }

            @Override
            public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool pool) {
                return null;
            }

            @Override
            public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken refreshToken, Context context, ThreadPool pool) {
                return null;
            }
        };
        assertTrue(authenticator.hasAuthTokenExpired(past));
        assertFalse(authenticator.hasAuthTokenExpired(future));
        // A token with no exp claim does not count as expired.
        assertFalse(TokenValue.of(NonEmptyString.of(token(A)).get()).isExpired(cache));
        // Nor does a string that is not a token at all; failing to decode is not treated as
        // expiry.
        assertFalse(TokenValue.of(NonEmptyString.of("not-a-jwt").get()).isExpired(cache));
        assertTrue(JWT.parse("").asRight().isEmpty());
    }

    @Test
    public void parseReadsClaimsAndSocialLoginAndRejectsMalformedTokens() throws Exception {
        final DecodedJWT social = CustomTabsTest.right(DecodedJWT.parse(token(new JSONObject()
                .put("type", "Social").put("provider", "babka").put("social_access_token", "at-1"))));
        // With type "Social" and this provider, the access token is read from social_access_token;
        // no refresh token was given and no exp, so both are absent.
        assertEquals(LoginUtils.SocialProvider.BABKA, social.getSocial().get().getProvider());
        assertEquals("at-1", social.getSocial().get().getToken().get().getValue().toString());
        assertFalse(social.getSocial().get().getRefreshToken().isPresent());
        assertFalse(social.getExpiryTime().isPresent());

        // With lower-case "social" and provider "mail", no social part is read. exp 0 is the epoch
        // itself, long passed.
        final DecodedJWT notSocial = CustomTabsTest.right(DecodedJWT.parse(token(new JSONObject()
                .put("type", "social").put("provider", "mail").put("exp", 0))));
        assertFalse(notSocial.getSocial().isPresent());
        assertTrue(notSocial.getExpiryTime().get().hasPassed());

        // A token with only a header part, one whose payload is not decodable JSON, and null all
        // give a left.
        assertTrue(DecodedJWT.parse("header-only.").asRight().isEmpty());
        assertTrue(DecodedJWT.parse("h.!!not base64 json!!.s").asRight().isEmpty());
        assertTrue(DecodedJWT.parse(null).asRight().isEmpty());
    }

    @Test
    public void cacheReusesDecodesAndEvictsTheLeastRecentlyUsedPastCapacity() throws Exception {
        final JWTCache cache = newCache(2, null);
        final DecodedJWT a = decode(cache, A);
        assertSame(a, decode(cache, A));

        // Capacity 2 in order of use: reading A again makes B the least recent, so adding C evicts
        // B. A then comes back as the same instance and B as a new one.
        final DecodedJWT b = decode(cache, B);
        decode(cache, A);
        decode(cache, C);
        assertSame(a, decode(cache, A));
        assertNotSame(b, decode(cache, B));
    }

    @Test
    public void staleEntriesGoAfterTheirTtlAndTrimLevelsChooseWhatGoes() throws Exception {
        // One-second TTL with room for eight, so only age and trimming remove entries here.
        final JWTCache cache = newCache(8, 1_000L);
        final DecodedJWT a = decode(cache, A);
        // RUNNING_LOW drops only stale entries, and A is fresh, so it stays.
        cache.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertSame(a, decode(cache, A));

        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500));
        // A is now 1.5 s old, past the 1 s TTL, so the same trim level removes it.
        cache.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        final DecodedJWT freshA = decode(cache, A);
        assertNotSame(a, freshA);

        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500));
        // evictAllStale removes aged entries without any trim call.
        cache.evictAllStale();
        assertNotSame(freshA, decode(cache, A));

        final DecodedJWT b = decode(cache, B);
        // COMPLETE drops even the fresh B, and onLowMemory below does the same.
        cache.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNotSame(b, decode(cache, B));
        final DecodedJWT freshB = decode(cache, B);
        cache.onLowMemory();
        assertNotSame(freshB, decode(cache, B));
    }

    @Test
    public void shutdownMakesEveryDecodeFail() throws Exception {
        final JWTCache cache = newCache(0, null);
        decode(cache, A);
        cache.shutdown();
        // A second shutdown is accepted; afterwards even a token decoded before gives a left.
        cache.shutdown();
        assertTrue(cache.decode(token(A)).asRight().isEmpty());
    }
}
