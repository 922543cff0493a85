/*
 * Four immutable strings, set once by the package-private constructor and read through getters.
 * The constructor checks none of them, so the non-null rule is the caller's to keep.
 */
package com.privonor.android.mobile;

/**
 * Who calls the store API: sent as query parameters and headers. Every value is non-null; an
 * empty game engine or version is left out.
 */
final class PrivonorApiAnalytics {
    private final String sdk;
    private final String sdkVersion;
    private final String gameEngine;
    private final String gameEngineVersion;

    PrivonorApiAnalytics(String sdk, String sdkVersion, String gameEngine, String gameEngineVersion) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.gameEngine = gameEngine;
        this.gameEngineVersion = gameEngineVersion;
    }

    public String getSdk() {
        return sdk;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getGameEngine() {
        return gameEngine;
    }

    public String getGameEngineVersion() {
        return gameEngineVersion;
    }
}
