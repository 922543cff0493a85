/*
 * Sends HTTP requests through one shared OkHttp client on the caller's executor and turns every
 * outcome into an Either<Error, T>. sendForJson runs the call, reads the body once into JSON and
 * passes the response and that JSON to a caller's handler. sendForNoContent is built on it for
 * calls whose success carries no data, and parseErrorResponse formats failure bodies. Before each
 * call, redirect may move store-host requests to the base URL in the system property.
 */
package com.privonor.android.mobile;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends store requests over HTTP on the given executor. Every outcome, network failures included,
 * comes back as an Either; nothing is thrown to the caller.
 */
final class Server {
    /**
     * When set, requests for the store host go to this base URL's scheme, host and port instead,
     * e.g. a stand-in store on this machine. Unset, requests go where they name.
     */
    static final String STORE_URL_PROPERTY = "privonor.store.url";

    /**
     * One client for every call, so all requests share its connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Server() {}

    /**
     * The handler gets the response and its JSON body; an empty body reads as {}. A body that is
     * not JSON is a Left for a 2xx answer and null for any other.
     */
    static <T> CompletableFuture<Either<Error, T>> sendForJson(Request request, String logTag,
                                                              BiFunction<Response, JSONObject, Either<Error, T>> handler,
                                                              ExecutorService executor) {
        return FutureUtils.async(() -> {
            // Try-with-resources closes the response even when the handler throws.
            try (Response response = CLIENT.newCall(redirect(request)).execute()) {
                // The body stream can be read only once, so it is parsed here and the handler gets
                // the JSON, never the body.
                final JSONObject json = readJson(response.body());
                Logger.debug("[%s] %s %s -> %d", logTag, request.method(), request.url().encodedPath(), response.code());
                // A non-2xx answer with a non-JSON body, such as an HTML error page, reaches the
                // handler with null json.
                if (json == null && response.isSuccessful()) {
                    return Either.left(Error.of("[%s] Response body is not JSON (http_code=%d)", logTag, response.code()));
                }
                return handler.apply(response, json);
            } catch (IOException | RuntimeException e) {
                return Either.left(Error.of(e, "[%s] Request failed", logTag));
            }
        }, executor);
    }

    static CompletableFuture<Either<Error, Unit>> sendForNoContent(Request request, String logTag, String errorTag, ExecutorService executor) {
        // Any 2xx counts as success whatever its body holds.
        return sendForJson(request, logTag, (response, json) -> response.isSuccessful()
                ? Either.rightUnit()
                : Either.left(parseErrorResponse(json, errorTag, response.code())), executor);
    }

    /**
     * Reads the server's error body, {"errorCode": ..., "errorMessage": ...}; either may be missing.
     */
    static Error parseErrorResponse(JSONObject json, String errorTag, int httpCode) {
        // Null json reads as an empty object, so a 502 HTML page gives "tag (http_code=502
        // error_code=n/a): no error message".
        final JSONObject body = (json != null) ? json : new JSONObject();
        return Error.of("%s (http_code=%d error_code=%s): %s", errorTag, httpCode,
                body.optString("errorCode", "n/a"), body.optString("errorMessage", "no error message"));
    }

    private static JSONObject readJson(ResponseBody body) throws IOException {
        final String text = (body != null) ? body.string() : "";
        try {
            // A missing or whitespace-only body, as on a 204, parses as {}.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            // Null tells sendForJson the text was not JSON.
            return null;
        }
    }

    private static Request redirect(Request request) {
        // The property is read on every call, so setting or clearing it takes effect at once.
        final String storeUrl = System.getProperty(STORE_URL_PROPERTY);
        final HttpUrl base = (storeUrl != null) ? HttpUrl.parse(storeUrl) : null;
        // An unset or unparseable property, or any other host, leaves the request untouched.
        if (base == null || !PrivonorProjectApi.HOST.equals(request.url().host())) {
            return request;
        }
        return request.newBuilder()
                .url(request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
                .build();
    }
}
