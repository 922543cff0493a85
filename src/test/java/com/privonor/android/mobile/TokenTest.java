package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;


import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    static String token(JSONObject claims) {
        final int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    private static JWTCache newCache() {
        return JWTCache.create(RuntimeEnvironment.getApplication(), 0, null).getRightOr(error -> null);
    }

    @Test
    public void decodedTokenTellsWhetherItExpired() throws Exception {
        final long nowSecs = System.currentTimeMillis() / 1000L;
        final JWTCache cache = newCache();
        final AuthToken past = JWT.parse(token(new JSONObject().put("exp", nowSecs - 60))).getRightOr(e -> null).toAuthToken();
        final AuthToken future = JWT.parse(token(new JSONObject().put("exp", nowSecs + 3600))).getRightOr(e -> null).toAuthToken();

        assertTrue(past.getValue().isExpired(cache));
        assertFalse(future.getValue().isExpired(cache));
        assertEquals(nowSecs + 3600, cache.decode(future.getValue().toString()).getRightOr(e -> null).getJson().getLong("exp"));
    }
}
