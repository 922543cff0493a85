/*
 * Declares the two launch entry points. Each returns a future whose Right is the LaunchSession of
 * the opened page and whose Left is an Error.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;

/**
 * Opens a URL in a browser, started from an Activity or from a Fragment's Activity.
 */
abstract class BrowserLauncher {
    public abstract CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url);

    public abstract CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url);
}
