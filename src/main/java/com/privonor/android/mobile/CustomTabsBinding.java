/*
 * Connects the app to a browser that supports Custom Tabs and hands back a session through the
 * future that bind() returns. bind() starts a lookup of capable browsers, and bindNextProvider
 * tries their package names in order, moving on when binding or session creation fails. Service
 * callbacks, navigation events, timeouts and unbinds each re-check the shared state before acting,
 * so late events for an earlier provider or bind are dropped. A new session is warmed up with the
 * configured URLs, and navigation events reach the listeners in the active bind's BindParams.
 */
package com.privonor.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Binds to one Custom Tabs provider at a time. States run Unbound -> Querying (browser lookup) ->
 * Connecting (one provider, rest kept) -> Connected. Failure, timeout, disconnect or unbind()
 * returns to Unbound, releases the provider's connection and completes the bind future as Left.
 * The state is read and written only under stateLock, and callbacks hop onto executorService.
 */
final class CustomTabsBinding {

    /**
     * Used when BindParams carries a negative timeout, which is the Builder default; bind() turns
     * it into 15000 ms.
     */
    private static final long DEFAULT_BIND_TIMEOUT_SECONDS = 15L;

    /**
     * Completes the bind future when the browser lookup gives no package names, or when every
     * listed provider has failed to bind or to open a session.
     */
    public static final Error NO_PROVIDERS_AVAILABLE = Error.of("No Custom Tabs providers available");

    private final AppContext appContext;
    /**
     * Both handlers compare the callback's package name with the provider in the current state, so
     * callbacks from a provider that is no longer current are ignored.
     */
    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            FutureUtils.voidAsync(() -> handleServiceConnected(name, client), executorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FutureUtils.voidAsync(() -> handleServiceDisconnected(name), executorService);
        }
    };
    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int eventCode, Bundle extras) {
            Logger.debug("[CustomTabsBinding] Received a custom tabs callback's navigation event: %s/%d (extras=%s)",
                    navigationEventName(eventCode), eventCode, extras);

            // Listeners are read under stateLock and called after it is released, on an
            // executorService thread. Nothing is delivered when no bind is active, or when
            // fromCustomTabsCallbackEvent does not turn the code into an event.
            FutureUtils.voidAsync(() -> {
                final List<CustomTabsBinding.INavigationEventListener> listeners;
                synchronized (stateLock) {
                    if (state instanceof State.IActive) {
                        listeners = ((State.IActive) state).getBindParams().getNavigationEventListeners();
                    } else {
                        listeners = Collections.emptyList();
                    }
                }

                if (!listeners.isEmpty()) {
                    CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(eventCode, extras)
                            .ifSome(event -> {
                                Logger.debug("[CustomTabsBinding] Broadcasting custom tabs event (event=%s navigation_event=%d)",
                                        event, eventCode);

                                listeners.forEach(it -> it.onNavigationEvent(event));
                            });
                }
            }, executorService);
        }
    };

    private final Object stateLock = new Object();
    private State state = State.unbound();

    private final ExecutorService executorService;
    /**
     * Copied once at construction, so later edits to the list the config returned do not reach
     * this binding.
     */
    private final List<Uri> warmupUrls;

    private CustomTabsBinding(AppContext appContext, CustomTabsBindingConfig config, ExecutorService executorService) {
        this.appContext = appContext;
        this.executorService = executorService;
        warmupUrls = List.copyOf(config.getWarmupUrls());
    }

    /**
     * Tries the first package and keeps the rest for fallback, while a null list ends the bind
     * with NO_PROVIDERS_AVAILABLE. With [a, b], a failed bind of a calls this with [b], and a
     * failure of b calls it with null.
     */
    private void bindNextProvider(NonEmptyList<NonEmptyString> providers) {
        FutureUtils.voidAsync(() -> Maybe.ofNullable(providers).voidFold(
                nonEmptyProviders -> {
                    final NonEmptyString provider = nonEmptyProviders.getFirst();
                    final NonEmptyList<NonEmptyString> remainingProviders = nonEmptyProviders.getRemaining()
                            .orElse(null);

                    Logger.debug("[CustomTabsBinding] Trying to bind to a provider (provider=%s remaining=%s)",
                            provider, (remainingProviders != null) ? ListUtils.reduceToString(remainingProviders) : "n/a");

                    synchronized (stateLock) {
                        // Only Querying or Connecting may move on to Connecting. Unbound means the
                        // bind was cancelled or timed out while this task waited, so it stops
                        // quietly; Connected is logged as unexpected.
                        if (!(state instanceof State.Querying) && !(state instanceof State.Connecting)) {
                            if (!(state instanceof State.Unbound)) {
                                Logger.warn("[CustomTabsBinding] Encountered a wrong state while trying to initiate a provider binding (expected=%s current=%s provider=%s)",
                                        ListUtils.reduceToString(List.of(
                                                State.Querying.class.getSimpleName(),
                                                State.Connecting.class.getSimpleName())),
                                        state.getClass().getSimpleName(), provider);
                            }

                            return;
                        }

                        final State.IActive activeState = (State.IActive) this.state;
                        final CompletableFuture<Either<Error, BoundProvider>> future = activeState.getFuture();
                        // Carries the same future and params into every attempt, so the caller of
                        // bind() keeps waiting on one future across all providers.
                        state = new State.Connecting(provider, remainingProviders, future, activeState.getBindParams());
                    }

                    boolean bindResult;
                    try {
                        // Runs outside stateLock. A false result or an exception moves on to the
                        // next provider, while success leaves the rest to handleServiceConnected.
                        bindResult = CustomTabsClient.bindCustomTabsServicePreservePriority(
                                appContext.get(), provider.toString(), connection);
                    } catch (Exception ex) {
                        Logger.errorD(ex, "[CustomTabBinding] Binding a provider has resulted in an exception (provider=%s)", provider);
                        bindResult = false;
                    }

                    if (!bindResult) {
                        Logger.warn("[CustomTabsBinding] Failed to bind a provider (provider=%s)", provider);
                        bindNextProvider(remainingProviders);
                    } else {
                        Logger.debug("[CustomTabsBinding] Connecting to a provider (provider=%s)..", provider);
                    }
                },
                () -> {
                    Logger.debug("[CustomTabsBinding] No providers to bind");
                    unbindImpl(NO_PROVIDERS_AVAILABLE);
                }
        ), executorService);
    }

    public static CustomTabsBinding create(Context context, CustomTabsBindingConfig config, ExecutorService executorService) {
        return new CustomTabsBinding(AppContext.of(context), config, executorService);
    }

    private void handleBindTimeout(long timeoutMillis) {
        Logger.debug("[CustomTabsBinding] The binding took too long and has been cancelled (timeout=%dms)",
                timeoutMillis);

        unbindImpl(Errors.TIMED_OUT);
    }

    private void handleServiceConnected(ComponentName name, CustomTabsClient client) {
        Logger.debug("[CustomTabsBinding] Service connected: %s", name.getPackageName());

        Runnable sessionCreatedCallback = null;
        final NonEmptyString provider;
        // First check, made before a session is created: the state must still be Connecting for
        // exactly this package.
        synchronized (stateLock) {
            if (!(state instanceof State.Connecting)) {
                return;
            }

            provider = ((State.Connecting) state).getProvider();
            if (!provider.toString().equals(name.getPackageName())) {
                return;
            }
        }

        // Session creation and warm-up run outside stateLock; an exception is treated like a null
        // session and leads to the remaining providers.
        CustomTabsSession session;
        try {
            session = client.newSession(callback);
        } catch (Exception ex) {
            Logger.errorD(ex, "[CustomTabBinding] Creating a new session has resulted in an exception (provider=%s)", provider);
            session = null;
        }

        if (session != null) {
            Logger.debug("[CustomTabsBinding] Created a new session (provider=%s)", provider);

            for (final Uri uri : warmupUrls) {
                // Each configured URL is passed with no extras and no list of other likely URLs.
                session.mayLaunchUrl(uri, null, null);
                Logger.debug("[CustomTabsBinding] Configured a warm-up URL: %s", uri.toString());
            }
        }

        // Checked again because a timeout, unbind or disconnect may have run while the session was
        // being created; the new session is then dropped and the future is left to that path.
        synchronized (stateLock) {
            if (!(state instanceof State.Connecting)) {
                return;
            }
            final State.Connecting previousState = (State.Connecting) state;
            if (!previousState.getProvider().toString().equals(name.getPackageName())) {
                return;
            }

            if (session != null) {
                state = new State.Connected(previousState.getProvider(), previousState.getFuture(), previousState.getBindParams());

                final CustomTabsSession finalSession = session;
                // The state is already Connected and stateLock is released before the future
                // completes, so code reacting to the result sees the final state.
                sessionCreatedCallback = () -> FutureUtils.completeAsRight(previousState.getFuture(), new BoundProvider(previousState.getProvider(), finalSession));
            } else {
                Logger.warn("[CustomTabsBinding] Failed to create a session (provider=%s)", previousState.getProvider());
                // The next attempt runs as its own task and replaces this Connecting state with
                // one for the next package.
                bindNextProvider(previousState.getRemainingProviders().orElse(null));
            }
        }

        if (sessionCreatedCallback != null) {
            sessionCreatedCallback.run();
        }
    }

    private void handleServiceDisconnected(ComponentName name) {
        Logger.debug("[CustomTabsBinding] Service disconnected: %s", name.getPackageName());

        synchronized (stateLock) {
            // Only Connecting and Connected carry a provider; a disconnect while Querying or
            // Unbound, or from another package, is ignored.
            if (!(state instanceof State.IWithProvider)) {
                return;
            }

            final State.IWithProvider currentState = (State.IWithProvider) this.state;
            if (!currentState.getProvider().toString().equals(name.getPackageName())) {
                return;
            }

            Logger.debug("[CustomTabsBinding] Current provider has disconnected (provider=%s)", currentState.getProvider());
            // Called while stateLock is held; the lock is reentrant, and unbindImpl only records
            // the active future here and does the rest as a separate task.
            unbindImpl(Error.of("Provider disconnected"));
        }
    }

    /**
     * Gives names for log messages only; codes not listed map to UNKNOWN.
     */
    private static String navigationEventName(int eventCode) {
        switch (eventCode) {
            case CustomTabsCallback.NAVIGATION_STARTED:
                return "NAVIGATION_STARTED";
            case CustomTabsCallback.NAVIGATION_FINISHED:
                return "NAVIGATION_FINISHED";
            case CustomTabsCallback.NAVIGATION_FAILED:
                return "NAVIGATION_FAILED";
            case CustomTabsCallback.NAVIGATION_ABORTED:
                return "NAVIGATION_ABORTED";
            case CustomTabsCallback.TAB_SHOWN:
                return "TAB_SHOWN";
            case CustomTabsCallback.TAB_HIDDEN:
                return "TAB_HIDDEN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Acts only on the bind that is active when it is called, so it does nothing when already
     * Unbound and leaves alone a bind started before it runs. A provider's service connection is
     * released. A null reason completes the future with CANCELLED. A future that is already done
     * keeps its result, and only the state is reset.
     */
    private void unbindImpl(Error reason) {
        final CompletableFuture<Either<Error, BoundProvider>> activeFuture;
        synchronized (stateLock) {
            activeFuture = (state instanceof State.IActive) ? ((State.IActive) state).getFuture() : null;
        }
        FutureUtils.voidAsync(() -> {
            Runnable completeCallback = null;
            synchronized (stateLock) {
                if (!(state instanceof State.IActive) || ((State.IActive) state).getFuture() != activeFuture) {
                    return;
                }

                final boolean withProvider = state instanceof State.IWithProvider;
                // The state is reset before the future completes, so a caller that calls bind()
                // again in reaction to the failure starts a new bind instead of getting the
                // finished future.
                state = State.unbound();

                if (withProvider) {
                    try {
                        // Only Connecting and Connected may hold a service connection. An
                        // exception from unbindService is logged, and the unbind goes on.
                        appContext.get().unbindService(connection);
                    } catch (Exception ex) {
                        Logger.errorD(ex, "[CustomTabsBinding] Unbinding a provider has resulted in an exception");
                    }
                }

                if (!activeFuture.isDone()) {
                    completeCallback = () -> {
                        final Error errorToComplete = (reason != null) ? reason : Errors.CANCELLED;

                        Logger.debug("[CustomTabsBinding] Unbound (reason='%s')", errorToComplete);
                        FutureUtils.completeAsLeft(activeFuture, errorToComplete);
                    };
                } else {
                    Logger.debug("[CustomTabsBinding] Unbound");
                }
            }

            if (completeCallback != null) {
                completeCallback.run();
            }
        }, executorService);
    }

    CompletableFuture<Either<Error, BoundProvider>> bind(BindParams bindParams) {
        final CompletableFuture<Either<Error, BoundProvider>> future;
        synchronized (stateLock) {
            // A bind that is already running gives back its own future, and the new bindParams are
            // ignored.
            if (state instanceof State.IActive) {
                return ((State.IActive) state).getFuture();
            }

            future = FutureUtils.deferred();

            final long timeoutMillis = bindParams.getTimeoutMillis();
            // Zero schedules no timeout, a negative value uses DEFAULT_BIND_TIMEOUT_SECONDS and a
            // positive value is used as given, so the Builder default of -1 gives 15000 ms. On
            // expiry handleBindTimeout completes the future with TIMED_OUT.
            if (timeoutMillis != 0L) {
                final long effectiveTimeoutMillis = (timeoutMillis > 0L) ? timeoutMillis :
                        TimeUnit.SECONDS.toMillis(DEFAULT_BIND_TIMEOUT_SECONDS);
                FutureUtils.scheduleTimeout(
                        future, effectiveTimeoutMillis, TimeUnit.MILLISECONDS,
                        () -> handleBindTimeout(effectiveTimeoutMillis), executorService);
            }

            FutureUtils.ifCompleted(future, either -> {
                either.voidFold(
                        error -> Logger.errorD("[CustomTabsBinding] Provider Binding failed (%s)", error),
                        data -> Logger.debug("[CustomTabsBinding] Bound to a provider (provider=%s)", data.getProvider())
                );
            }, executorService);

            // Querying is set before the lookup starts, because bindNextProvider only accepts the
            // lookup result from Querying or Connecting.
            state = new State.Querying(future, bindParams);

            Logger.debug("[CustomTabsBinding] Searching for compatible providers..");
        }

        // The lookup runs outside stateLock. NonEmptyList.of gives no value for an empty list,
        // which reaches bindNextProvider as null and ends the bind with NO_PROVIDERS_AVAILABLE.
        FutureUtils.ifCompleted(FutureUtils.map(
                BrowserUtils.getCustomTabsCapableBrowsersAsync(appContext.get(), executorService),
                list -> NonEmptyList.of(ListUtils.flatten(list, NonEmptyString::maybeOf)), executorService
        ), providers -> bindNextProvider(providers.orElse(null)), executorService);

        return future;
    }

    void unbind() {
        // A null reason completes an unfinished bind future with Errors.CANCELLED.
        unbindImpl(null);
    }

    private static final class Errors {
        public static final Error CANCELLED = Error.of("Binding was cancelled");
        public static final Error TIMED_OUT = Error.of("Binding has timed out");
    }

    /**
     * Result of a successful bind: the provider's package name and the session created for it with
     * this binding's navigation callback.
     */
    final static class BoundProvider {
        private final NonEmptyString provider;
        private final CustomTabsSession session;

        private BoundProvider(NonEmptyString provider, CustomTabsSession session) {
            this.provider = provider;
            this.session = session;
        }

        public CustomTabsSession getSession() {
            return session;
        }

        public NonEmptyString getProvider() {
            return provider;
        }
    }

    public interface INavigationEventListener {
        void onNavigationEvent(CustomTabsNavigationEvent event);
    }

    private static abstract class State {

        public static State unbound() {
            return Unbound.Holder.INSTANCE;
        }

        /**
         * Marks states in which a provider package has been chosen. unbindImpl releases the
         * service connection only from these, and disconnect handling matches on their package.
         */
        interface IWithProvider {
            NonEmptyString getProvider();
        }

        static final class Unbound extends State {
            private Unbound() {}

            /**
             * Holds the one shared Unbound instance, so unbound() never allocates.
             */
            private static final class Holder {
                static final Unbound INSTANCE = new State.Unbound();
            }
        }

        /**
         * Implemented by Querying, Connecting and Connected, each holding the future and params of
         * the bind in progress.
         */
        public interface IActive {
            BindParams getBindParams();
            CompletableFuture<Either<Error, BoundProvider>> getFuture();
        }

        static final class Querying extends State implements IActive {
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final BindParams bindParams;

            public Querying(
                    CompletableFuture<Either<Error, BoundProvider>> future,
                    BindParams bindParams) {
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }
        }

        static final class Connecting extends State implements IActive, IWithProvider {
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final NonEmptyString provider;
            /**
             * Null when no fallback providers are left; getRemainingProviders wraps it as a Maybe.
             */
            private final NonEmptyList<NonEmptyString> remainingProviders;
            private final BindParams bindParams;

            public Connecting(
                    NonEmptyString provider,
                    NonEmptyList<NonEmptyString> remainingProviders,
                    CompletableFuture<Either<Error, BoundProvider>> future,
                    BindParams bindParams) {
                this.provider = provider;
                this.remainingProviders = remainingProviders;
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

            @Override
            public NonEmptyString getProvider() {
                return provider;
            }

            public Maybe<NonEmptyList<NonEmptyString>> getRemainingProviders() {
                return Maybe.ofNullable(remainingProviders);
            }
        }

        static final class Connected extends State implements IActive, IWithProvider {
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final NonEmptyString provider;
            private final BindParams bindParams;

            public Connected(
                    NonEmptyString provider,
                    CompletableFuture<Either<Error, BoundProvider>> future,
                    BindParams bindParams) {
                this.provider = provider;
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

            @Override
            public NonEmptyString getProvider() {
                return provider;
            }
        }
    }

    public static final class BindParams {
        private final List<INavigationEventListener> navigationEventListeners;
        private final long timeoutMillis;

        private BindParams(List<INavigationEventListener> navigationEventListeners, long timeoutMillis) {
            this.navigationEventListeners = navigationEventListeners;
            this.timeoutMillis = timeoutMillis;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<INavigationEventListener> getNavigationEventListeners() {
            // Listeners are stored as null when none were added, and this getter turns that into
            // an empty list.
            return (navigationEventListeners != null) ? navigationEventListeners : Collections.emptyList();
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        public static final class Builder {
            private final List<INavigationEventListener> navigationEventListeners = new ArrayList<>();
            /**
             * -1 makes bind() use DEFAULT_BIND_TIMEOUT_SECONDS, while 0 disables the timeout.
             */
            private long timeoutMillis = -1L;

            private Builder() {}

            public Builder addNavigationEventListener(INavigationEventListener navigationEventListener) {
                this.navigationEventListeners.add(navigationEventListener);
                return this;
            }

            public BindParams build() {
                // Copies the listeners, so later builder calls don't change built params; an empty
                // list is stored as null.
                return new BindParams(!navigationEventListeners.isEmpty() ?
                        List.copyOf(navigationEventListeners) :
                        null, timeoutMillis);
            }

            public Builder setNavigationEventListener(INavigationEventListener navigationEventListener) {
                navigationEventListeners.clear();

                // A null listener just leaves the list cleared.
                if (navigationEventListener != null) {
                    navigationEventListeners.add(navigationEventListener);
                }

                return this;
            }

            public Builder setNavigationEventListeners(List<INavigationEventListener> navigationEventListeners) {
                this.navigationEventListeners.clear();
                this.navigationEventListeners.addAll(navigationEventListeners);
                return this;
            }

            public Builder setTimeoutMillis(long timeoutMillis) {
                this.timeoutMillis = timeoutMillis;
                return this;
            }
        }
    }
}
