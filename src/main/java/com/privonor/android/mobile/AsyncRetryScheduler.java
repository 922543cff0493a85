/*
 * Retries an async attempt under a policy and reports the outcome in a single future. Each
 * attempt's future is watched. A Right completes the result, and a Left Action either ends the run
 * or schedules the next attempt on CompletableFuture's delayed executor. Every path completes the
 * one result future that is passed down the chain. A Failure keeps the reason and cause and can be
 * turned into a non-recoverable BillingResult.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs an attempt until it gives a Right, its Left asks to terminate, the canceller is cancelled or
 * the policy's attempts run out. Each retry waits the policy's delay, doubled after every retry.
 */
final class AsyncRetryScheduler {

    private AsyncRetryScheduler() {}

    /**
     * A null policy means RetryPolicy.DEFAULT; a null canceller means the run cannot be cancelled.
     */
    static <R> CompletableFuture<Either<Failure, R>> run(RetryPolicy policy, Canceller canceller, Supplier<CompletableFuture<Either<Action, R>>> attempt) {
        final CompletableFuture<Either<Failure, R>> result = new CompletableFuture<>();
        // Attempts are numbered from 1. The caller gets the result future at once, and it is
        // completed later on whichever thread ends the chain.
        runAttempt(policy != null ? policy : RetryPolicy.DEFAULT, canceller, attempt, 1, result);
        return result;
    }

    private static <R> void runAttempt(RetryPolicy policy, Canceller canceller, Supplier<CompletableFuture<Either<Action, R>>> attempt,
                                       int attemptNumber, CompletableFuture<Either<Failure, R>> result) {
        // Cancellation is checked only before each attempt, so an attempt already running still
        // completes the result with a Right. The count reports the attempts made: a cancel seen
        // before attempt 3 reads "attempts=2".
        if (canceller != null && canceller.isCancelled()) {
            result.complete(Either.left(new Failure("Cancelled (attempts=" + (attemptNumber - 1) + ")", null)));
            return;
        }

        final CompletableFuture<Either<Action, R>> future;
        try {
            future = attempt.get();
        } catch (RuntimeException e) {
            result.complete(Either.left(new Failure("Attempt threw (attempt=" + attemptNumber + ")", e)));
            return;
        }

        future.whenComplete((either, throwable) -> {
            if (throwable != null) {
                result.complete(Either.left(new Failure("Attempt failed (attempt=" + attemptNumber + ")", throwable)));
                return;
            }
            either.voidFold(action -> {
                if (!action.tryAgain) {
                    result.complete(Either.left(new Failure("Terminated (attempt=" + attemptNumber + ")", null)));
                } else if (attemptNumber >= policy.maxAttempts) {
                    result.complete(Either.left(new Failure("Attempts exhausted (attempts=" + attemptNumber + ")", null)));
                } else {
                    // The delay is initialDelayMillis times 2 to the power attemptNumber-1. With
                    // DEFAULT, attempt 2 starts 500 ms after attempt 1 fails and attempt 3 starts
                    // 1000 ms after attempt 2 fails.
                    final long delayMillis = policy.initialDelayMillis << (attemptNumber - 1);
                    // The next attempt runs on the delayed executor's thread after the wait, not
                    // on the thread that completed the previous future.
                    CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS)
                            .execute(() -> runAttempt(policy, canceller, attempt, attemptNumber + 1, result));
                }
            }, value -> result.complete(Either.right(value)));
        });
    }

    static final class RetryPolicy {
        /**
         * Allows 3 attempts in all, with a first delay of 500 ms.
         */
        static final RetryPolicy DEFAULT = new RetryPolicy(3, 500L);

        final int maxAttempts;
        final long initialDelayMillis;

        RetryPolicy(int maxAttempts, long initialDelayMillis) {
            this.maxAttempts = maxAttempts;
            this.initialDelayMillis = initialDelayMillis;
        }
    }

    static final class Canceller {
        /**
         * Volatile, so a cancel from another thread is seen at the next check before an attempt.
         */
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * What a failed attempt asks of the scheduler.
     */
    static final class Action {
        /**
         * Two shared instances are enough, because an Action carries nothing but its flag.
         */
        private static final Action TRY_AGAIN = new Action(true);
        private static final Action TERMINATE = new Action(false);

        private final boolean tryAgain;

        private Action(boolean tryAgain) {
            this.tryAgain = tryAgain;
        }

        static Action forTryAgain() {
            return TRY_AGAIN;
        }

        static Action forTerminate() {
            return TERMINATE;
        }
    }

    /**
     * Why the scheduler stopped without a result.
     */
    static final class Failure {
        private final String reason;
        private final Throwable throwable;

        private Failure(String reason, Throwable throwable) {
            this.reason = reason;
            this.throwable = throwable;
        }

        BillingResult toBillingResult() {
            // The result is always marked not recoverable, and its Error holds the stop reason and
            // the attempt's cause, if any.
            return BillingResult.of(Error.of(throwable, "Retrying stopped: %s", reason), false);
        }
    }
}
