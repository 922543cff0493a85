/*
 * Base class for calls to the store's per-project HTTP API. newProjectUrlBuilder builds https URLs
 * under api/v2/project/ with engine and SDK query parameters. decorateRequest adds an optional
 * bearer token and matching engine and SDK headers. sendForProjectJson sends the request and
 * passes success bodies to a caller-supplied parser, turning any other status into a parsed error.
 */
package com.privonor.android.mobile;

import android.os.Build;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

abstract class PrivonorProjectApi {
    protected static final String HOST = "store.privonor.com";
    protected static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    protected final PrivonorApiAnalytics analytics;

    PrivonorProjectApi(PrivonorApiAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Skips values that are empty or only whitespace, so optional game-engine fields are left out
     * rather than sent blank. The value must not be null, since trim is called on it.
     */
    private static void addIfNotBlank(BiConsumer<String, String> writer, String key, String value) {
        if (!value.trim().isEmpty()) {
            writer.accept(key, value);
        }
    }

    private void appendAnalyticsQuery(HttpUrl.Builder builder) {
        builder.addQueryParameter("engine", "android");
        builder.addQueryParameter("engine_v", Build.VERSION.RELEASE);
        builder.addQueryParameter("sdk", analytics.getSdk());
        builder.addQueryParameter("sdk_v", analytics.getSdkVersion());
        addIfNotBlank(builder::addQueryParameter, "game_engine", analytics.getGameEngine());
        addIfNotBlank(builder::addQueryParameter, "game_engine_v", analytics.getGameEngineVersion());
    }

    protected static <T> CompletableFuture<Either<Error, T>> sendForProjectJson(Request request, String logTag, Function<JSONObject, Either<Error, T>> parseSuccessBody, String errorTag, ExecutorService executor) {
        return Server.sendForJson(request, logTag, (response, responseJson) -> {
            if (response.isSuccessful()) {
                return parseSuccessBody.apply(responseJson);
            } else {
                // For a non-success status the parser is never called; the error body, errorTag
                // and HTTP status code become a Left result.
                return Either.left(Server.parseErrorResponse(responseJson, errorTag, response.code()));
            }
        }, executor);
    }

    protected void decorateRequest(Request.Builder builder, AuthToken token) {
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token.getValue());
        }
        builder.addHeader("X-ENGINE", "ANDROID");
        builder.addHeader("X-ENGINE-V", Build.VERSION.RELEASE);
        // Locale.ROOT makes the uppercasing independent of the device locale. Header values are
        // uppercased while the query parameters keep their original case.
        builder.addHeader("X-SDK", analytics.getSdk().toUpperCase(Locale.ROOT));
        builder.addHeader("X-SDK-V", analytics.getSdkVersion().toUpperCase(Locale.ROOT));
        addIfNotBlank(builder::addHeader, "X-GAME-ENGINE", analytics.getGameEngine().toUpperCase(Locale.ROOT));
        addIfNotBlank(builder::addHeader, "X-GAME-ENGINE-V", analytics.getGameEngineVersion().toUpperCase(Locale.ROOT));
    }

    protected HttpUrl.Builder newProjectUrlBuilder(ProjectId projectId, String path) {
        final HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(HOST)
                .addPathSegments("api/v2/project/" + projectId.value + "/" + path);
        appendAnalyticsQuery(builder);
        return builder;
    }
}
