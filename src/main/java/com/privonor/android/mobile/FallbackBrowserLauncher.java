package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * A {@link BrowserLauncher} that delegates to a {@code primary} launcher and falls back to a
 * {@code fallback} if the primary signals {@code NO_PROVIDERS_AVAILABLE} — no CustomTabs provider
 * on the device.
 *
 * <p>Any non-{@code NO_PROVIDERS_AVAILABLE} failure from the primary is passed through — the
 * fallback only engages for the specific "no provider" signal.</p>
 */
final class FallbackBrowserLauncher extends BrowserLauncher {

    /**
     * The fallback launcher is only started from inside tryFallback, after the primary's result is
     * known, so the two never launch at the same time.
     */
    private final BrowserLauncher primary;
    private final BrowserLauncher fallback;
    private final ExecutorService executorService;

    private FallbackBrowserLauncher(BrowserLauncher primary, BrowserLauncher fallback, ExecutorService executorService) {
        this.primary = primary;
        this.fallback = fallback;
        this.executorService = executorService;
    }

    public static FallbackBrowserLauncher create(BrowserLauncher primary, BrowserLauncher fallback, ExecutorService executorService) {
        return new FallbackBrowserLauncher(primary, fallback, executorService);
    }

    private CompletableFuture<Either<Error, LaunchSession>> tryFallback(CompletableFuture<Either<Error, LaunchSession>> primaryResult, Supplier<CompletableFuture<Either<Error, LaunchSession>>> fallbackSupplier) {
        return FutureUtils.flatMap(primaryResult, either -> either.fold(
                primaryError -> {
                    // This is an identity check, so only that exact constant instance turns on the
                    // fallback. Any other error, even an equal one, is returned unchanged.
                    if (primaryError != CustomTabsBinding.NO_PROVIDERS_AVAILABLE) {
                        return FutureUtils.completedAsLeft(primaryError);
                    }

                    // If the fallback also fails, the returned error names both failures. A
                    // fallback success is returned as is.
                    return FutureUtils.mapLeft(fallbackSupplier.get(),
                            fallbackError -> Error.of("Both browser launchers failed (primary=%s fallback=%s)", primaryError, fallbackError),
                            executorService);
                },
                FutureUtils::completedAsRight
                ), executorService);
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri authUri) {
        // The primary starts right away when launch is called. The supplier keeps the fallback
        // from starting unless it is needed.
        return tryFallback(
                primary.launch(activity, authUri),
                () -> fallback.launch(activity, authUri)
        );
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri authUri) {
        return tryFallback(
                primary.launch(fragment, authUri),
                () -> fallback.launch(fragment, authUri)
        );
    }

}
