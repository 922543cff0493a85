/*
 * Bundles two futures supplied by the caller, one for the session opening and one for its closing,
 * with the action that ends the session. Nothing here completes either future: close only runs the
 * given action, and the getters return the same future instances on every call.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;

final class LaunchSession {
    @Nonnull
    static LaunchSession of(
        @Nonnull final CompletableFuture<Unit> openedFuture,
        @Nonnull final CompletableFuture<Unit> closedFuture,
        @Nonnull final Runnable closeAction
    ) {
        return new LaunchSession(
            openedFuture,
            closedFuture,
            closeAction
        );
    }

    @Nonnull
    private final Runnable closeAction;

    @Nonnull
    private final CompletableFuture<Unit> openedFuture;

    @Nonnull
    private final CompletableFuture<Unit> closedFuture;

    private LaunchSession(
        @Nonnull final CompletableFuture<Unit> openedFuture,
        @Nonnull final CompletableFuture<Unit> closedFuture,
        @Nonnull final Runnable closeAction
    ) {
        this.openedFuture = openedFuture;
        this.closedFuture = closedFuture;
        this.closeAction = closeAction;
    }

    public void close() {
        // Runs the action each time it is called; whether repeated calls are harmless depends on
        // that action.
        closeAction.run();
    }

    @Nonnull
    public CompletableFuture<Unit> getClosedFuture() {
        return closedFuture;
    }

    @Nonnull
    public CompletableFuture<Unit> getOpenedFuture() {
        return openedFuture;
    }
}
