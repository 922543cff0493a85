/*
 * Opens a URL in a Custom Tab by binding a provider, starting a trampoline activity on the main
 * thread and launching the tab from it, with at most one launch in flight per launcher. launch()
 * reserves `currentAttempt`, binds with the merged bind params and, on success, schedules
 * openProxyAndLaunch, whose proxy listener calls launchOnProxy or handleProxyClosed. Each Attempt
 * carries three futures: the result (an error or a LaunchSession), "opened", completed by a Shown
 * navigation event, and "closed". Failure paths free the slot at once, while a successful launch
 * keeps it reserved until the trampoline reports closing, so a second launch is rejected while a
 * tab is up.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class CustomTabsLauncher extends BrowserLauncher {
    private final CustomTabsBinding binding;
    private final ExecutorService executorService;

    private final CustomTabsLauncherConfig config;

    /**
     * Client bind params plus this launcher's own navigation listener, built once so that every
     * bind routes Shown events to onNavigationEvent.
     */
    private final CustomTabsBinding.BindParams effectiveBindParams;

    // This lock guards the state machine `currentAttempt`.
    //
    // Consistent lock order is used to prevent deadlocks: any code
    // path that requires both `currentAttemptLock` and a per-attempt future's
    // internal lock must acquire `currentAttemptLock` first.
    private final Object currentAttemptLock = new Object();

    /**
     * The attempt holding the single launch slot; null when idle. It is set only in launch() and
     * cleared only where it still equals the attempt being finished, so a late callback from an
     * old attempt cannot free a newer one.
     */
    private Attempt currentAttempt;

    private CustomTabsLauncher(
        CustomTabsBinding binding,
        CustomTabsLauncherConfig config,
        ExecutorService executorService
    ) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        // Built in the constructor because it captures this::onNavigationEvent, which needs the
        // instance.
        this.effectiveBindParams = buildEffectiveBindParams(
            config.getBindParams(),
            this::onNavigationEvent
        );
    }

    /**
     * Colors are applied only when at least one is configured, so with neither set the builder's
     * default scheme is left as is; the share state is set explicitly in both cases.
     */
    private CustomTabsIntent buildCustomTabsIntent(CustomTabsSession session) {
        final var builder = new CustomTabsIntent.Builder(session);

        if (config.getToolbarColor().isPresent() || config.getNavigationBarColor().isPresent()) {
            final var colorBuilder = new CustomTabColorSchemeParams.Builder();
            config.getToolbarColor().ifPresent(colorBuilder::setToolbarColor);
            config.getNavigationBarColor().ifPresent(colorBuilder::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(colorBuilder.build());
        }

        builder.setShareState(
            config.isShareEnabled()
                ? CustomTabsIntent.SHARE_STATE_ON
                : CustomTabsIntent.SHARE_STATE_OFF
        );

        return builder.build();
    }

    private static CustomTabsBinding.BindParams buildEffectiveBindParams(
        CustomTabsBinding.BindParams clientParams,
        CustomTabsBinding.INavigationEventListener ownListener
    ) {
        final var builder = CustomTabsBinding.BindParams.newBuilder();
        clientParams.getNavigationEventListeners().forEach(builder::addNavigationEventListener);
        builder.addNavigationEventListener(ownListener);
        // Only the listeners and the timeout are carried over from the client params into the new
        // builder.
        builder.setTimeoutMillis(clientParams.getTimeoutMillis());
        return builder.build();
    }

    /**
     * Close action of a LaunchSession; the isDone check turns repeated calls into no-ops once
     * closedFuture is complete. Clearing the slot is left to handleProxyClosed.
     */
    private void closeAttempt(Attempt attempt, Activity proxyActivity) {
        if (!attempt.closedFuture.isDone()) {
            Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
            attempt.closedFuture.complete(Unit.getInstance());

            // Finish the trampoline on the main thread.
            MainThreadScheduler.schedule(() -> proxyActivity.finish());
        }
    }

    public static CustomTabsLauncher create(
        CustomTabsBinding binding,
        CustomTabsLauncherConfig config,
        ExecutorService executorService
    ) {
        return new CustomTabsLauncher(binding, config, executorService);
    }

    /**
     * Runs on executorService when binding fails, so no trampoline exists yet and only the slot
     * and the result need handling.
     */
    private void handleBindFailed(Attempt attempt, Error cause) {
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", cause);
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) currentAttempt = null;
        }

        // Keep the well-known "no providers" error as-is.
        final var error = (cause != CustomTabsBinding.NO_PROVIDERS_AVAILABLE)
            ? Error.of("Failed to bind a Custom Tabs provider (cause=%s)", cause)
            : cause;

        FutureUtils.completeAsLeft(attempt.resultFuture, error);
    }

    /**
     * Runs when the trampoline closes, whether after a launched tab, after closeAttempt, or before
     * any launch. It frees the slot and marks the session closed under the lock.
     */
    private void handleProxyClosed(Attempt attempt) {
        // Lock order: `currentAttemptLock` -> per-attempt future lock.
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) currentAttempt = null;
            if (!attempt.closedFuture.isDone()) attempt.closedFuture.complete(Unit.getInstance());
        }

        // A completed result means launchOnProxy already produced a session or an error, so only a
        // result that was never set is turned into an error here.
        if (!attempt.resultFuture.isDone()) {
            Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");

            final var error = Error.of("Trampoline activity closed before the Custom Tab launched");
            FutureUtils.completeAsLeft(attempt.resultFuture, error);
        }
    }

    /**
     * Called with the opened trampoline activity; setPackage pins the intent to the bound provider
     * so the tab opens in the app whose session was bound.
     */
    private void launchOnProxy(
        Activity proxyActivity,
        Uri url,
        CustomTabsBinding.BoundProvider provider,
        Attempt attempt
    ) {
        final var customTabsIntent = buildCustomTabsIntent(provider.getSession());
        customTabsIntent.intent.setPackage(provider.getProvider().toString());

        try {
            customTabsIntent.launchUrl(proxyActivity, url);
        } catch (ActivityNotFoundException exc) {
            Logger.warnD(
                exc,
                "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)",
                provider.getProvider()
            );

            // Lock order: `currentAttemptLock` -> per-attempt future lock.
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) currentAttempt = null;
            }

            // The result is completed before finish() so that handleProxyClosed, finding it done,
            // does not report a second error.
            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of(exc, "Failed to launch the Custom Tab")
            );

            // Caller can't close this launch via the LaunchSession,
            // so unwind the trampoline here
            proxyActivity.finish();
            return;
        }

        // The session exposes the opened and closed futures plus a close action tied to this
        // trampoline; the attempt stays current after this.
        final var launchSession = LaunchSession.of(
            attempt.openedFuture,
            attempt.closedFuture,
            () -> closeAttempt(attempt, proxyActivity)
        );
        FutureUtils.completeAsRight(attempt.resultFuture, launchSession);
    }

    /**
     * Only Shown matters: it completes the current attempt's openedFuture once, and is ignored
     * when no attempt is current or the attempt is already closed. Events reach this method
     * through the bind listeners, so currentAttempt is the only link to an attempt.
     */
    private void onNavigationEvent(CustomTabsNavigationEvent event) {
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) return;

        // Lock order: `currentAttemptLock` -> per-attempt future lock.
        synchronized (currentAttemptLock) {
            final var attempt = this.currentAttempt;
            if (
                attempt != null &&
                !attempt.closedFuture.isDone() &&
                !attempt.openedFuture.isDone()
            ) attempt.openedFuture.complete(Unit.getInstance());
        }
    }

    /**
     * Runs on the main thread. If ProxyActivity.open throws, the slot is freed and the result
     * fails; there is no trampoline to finish.
     */
    private void openProxyAndLaunch(
        Activity context,
        Uri url,
        CustomTabsBinding.BoundProvider provider,
        Attempt attempt
    ) {
        try {
            ProxyActivity.open(
                context,
                new ProxyActivity.IListener() {
                    @Override
                    public void onProxyActivityOpened(Activity activity) {
                        launchOnProxy(activity, url, provider, attempt);
                    }

                    @Override
                    public void onProxyActivityClosed(ProxyActivity.Result result) {
                        handleProxyClosed(attempt);
                    }
                }
            );
        } catch (Exception exc) {
            Logger.warnD(exc, "[CustomTabsLauncher] Failed to open the trampoline activity");

            // Lock order: `currentAttemptLock` -> per-attempt future lock.
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) currentAttempt = null;
            }

            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of(exc, "Failed to open the trampoline activity")
            );
        }
    }

    /**
     * The slot is reserved under the lock before binding, so two concurrent calls cannot both
     * proceed; the loser gets an already failed future and the existing attempt is untouched.
     */
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Activity context, Uri url) {
        final var attempt = new Attempt(
            FutureUtils.deferred(),
            FutureUtils.deferred(),
            FutureUtils.deferred()
        );

        synchronized (currentAttemptLock) {
            if (currentAttempt != null) {
                Logger.warnD(
                    "[CustomTabsLauncher] launch() rejected (cause=another launch in flight)"
                );

                final var error = Error.of("Another launch is already in flight on this launcher");
                return FutureUtils.completedAsLeft(error);
            }
            currentAttempt = attempt;
        }

        // Only the scheme is logged, not the full URL.
        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

        final var future = binding.bind(effectiveBindParams);
        // The bind outcome is handled on executorService; the success branch moves to the main
        // thread for the activity work.
        FutureUtils.ifCompleted(
            future,
            either -> either.voidFold(
                (bindError) -> handleBindFailed(attempt, bindError),
                (provider) ->
                    MainThreadScheduler.schedule(() -> openProxyAndLaunch(
                        context,
                        url,
                        provider,
                        attempt
                    ))
            ),
            executorService
        );
        // Returned before binding completes; it resolves to a LaunchSession once the tab launches,
        // or to an error from any failure path.
        return attempt.resultFuture;
    }

    /**
     * A detached fragment fails at once, without reserving the slot.
     */
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
        final Activity context;
        try {
            context = fragment.requireActivity();
        } catch (IllegalStateException exc) {
            return FutureUtils.completedAsLeft(
                Error.of(exc, "Fragment is not attached to an Activity")
            );
        }
        return this.launch(context, url);
    }

    /**
     * Per-launch futures created in launch(); reference identity tells callbacks whether they
     * still belong to the current attempt.
     */
    private static final class Attempt {

        final CompletableFuture<Either<Error, LaunchSession>> resultFuture;

        final CompletableFuture<Unit> openedFuture;

        final CompletableFuture<Unit> closedFuture;

        Attempt(
            CompletableFuture<Either<Error, LaunchSession>> resultFuture,
            CompletableFuture<Unit> openedFuture,
            CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }
}
