package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class FutureUtils {

    /**
     * The same completed instance is returned on every call, so callers must not obtrude a value
     * on it.
     */
    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_TRUE = CompletableFuture.completedFuture(true);

    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_FALSE = CompletableFuture.completedFuture(false);

    /**
     * @see FutureUtils#scheduleTimeout
     */
    private static final ScheduledExecutorService TIMEOUT_SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    /**
     * An empty list gives an empty result. If any future fails, allOf fails, the mapping stage is
     * skipped, and the result fails too. When the mapping runs, every future is already done, so
     * join does not block. The results keep input order.
     */
    public static <T> CompletableFuture<List<T>> all(List<CompletableFuture<T>> futures, ExecutorService executorService) {
        final CompletableFuture<Void> allFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        return FutureUtils.map(allFuture,
                aVoid -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()),
                executorService
        );
    }

    /**
     * A Left list short-circuits, and valueFuture's outcome is then ignored. A Left value replaces
     * the whole list.
     */
    public static <A, B> CompletableFuture<Either<A, List<B>>> append(CompletableFuture<Either<A, List<B>>> listFuture, CompletableFuture<Either<A, B>> valueFuture, ExecutorService executorService) {
        return FutureUtils.flatMapRight(listFuture,
                list -> FutureUtils.mapRight(valueFuture,
                        value -> ListUtils.append(list, value), executorService), executorService
        );
    }

    /**
     * A null executor falls back to the default async pool. The returned future is the
     * whenComplete stage, so a supplier's exception still reaches callers.
     */
    public static <T> CompletableFuture<T> async(Supplier<T> supplier, ExecutorService executorService) {
        CompletableFuture<T> future =
                executorService != null
                        ? CompletableFuture.supplyAsync(supplier, executorService)
                        : CompletableFuture.supplyAsync(supplier);
        return future.whenComplete((v, throwable) -> {
            // Surface otherwise-silent throwables. CompletableFuture swallows anything
            // a supplier throws and only captures it in the result future; if no caller
            // chains an exceptionally/whenComplete stage, the throwable becomes a
            // black hole. Downstream observers that do attach handlers will also see
            // the same exception, so this log is purely diagnostic — it ensures the
            // failure shows up when there is no handler at all.
            if (throwable != null) {
                Logger.warnD(throwable, "Uncaught throwable in async task");
            }
        });
    }

    /**
     * <p>Will register a callback (conceptually) on {@code from} to execute {@link CompletableFuture#complete} on {@code to} with
     * the given value upon {@code from} completion. Note that the provided {@code from} future will <b>not</b> get transferred
     * any information about the completion of {@code to}.</p>
     */
    public static <T> void bridge(CompletableFuture<T> from, CompletableFuture<T> to, ExecutorService executorService) {
        // Only a normal completion is forwarded. If from fails, to is left incomplete. If to is
        // already complete, it is not changed.
        ifCompleted(from, to::complete, executorService);
    }

    public static <B> void completeAsError(CompletableFuture<Either<Error, B>> future, String errorMessage) {
        completeAsLeft(future, Error.of(errorMessage));
    }

    public static <B> void completeAsError(CompletableFuture<Either<Error, B>> future, String errorMessage, Throwable throwable) {
        completeAsLeft(future, Error.of(throwable, errorMessage));
    }

    public static <A, B> void completeAsLeft(CompletableFuture<Either<A, B>> future, A value) {
        future.complete(Either.left(value));
    }

    public static <A, B> void completeAsRight(CompletableFuture<Either<A, B>> future, B value) {
        future.complete(Either.right(value));
    }

    public static <T> CompletableFuture<T> completed(T value) {
        return CompletableFuture.completedFuture(value);
    }

    public static CompletableFuture<Boolean> completedAsFalse() {
        return COMPLETABLE_FUTURE_FALSE;
    }

    public static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(A value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    public static <A, B> CompletableFuture<Either<A, B>> completedAsRight(B value) {
        return CompletableFuture.completedFuture(Either.right(value));
    }

    public static CompletableFuture<Boolean> completedAsTrue() {
        return COMPLETABLE_FUTURE_TRUE;
    }

    /**
     * leftList's elements come first. A Left from leftListFuture wins, and rightListFuture is then
     * not looked at.
     */
    public static <A, B> CompletableFuture<Either<A, List<B>>> concat(CompletableFuture<Either<A, List<B>>> leftListFuture, CompletableFuture<Either<A, List<B>>> rightListFuture, ExecutorService executorService) {
        return FutureUtils.flatMapRight(leftListFuture,
                leftList -> FutureUtils.mapRight(rightListFuture,
                        rightList -> ListUtils.concat(leftList, rightList),
                        executorService),
                executorService
        );
    }

    public static <T> CompletableFuture<T> deferred() {
        return new CompletableFuture<>();
    }

    public static <A, B> CompletableFuture<Either<Unit, B>> dropLeft(CompletableFuture<Either<A, B>> future, ExecutorService executorService) {
        // Any Left value is replaced by Unit. A Right passes through.
        return FutureUtils.map(future, either -> either.flatMapLeft(value -> Either.leftUnit()), executorService);
    }

    public static <A, B> CompletableFuture<Either<A, Unit>> dropRight(CompletableFuture<Either<A, B>> future, ExecutorService executorService) {
        return FutureUtils.map(future, either -> either.flatMapRight(value -> Either.rightUnit()), executorService);
    }

    public static <T, U> CompletableFuture<U> flatMap(CompletableFuture<T> future, Function<T, CompletableFuture<U>> f) {
        return flatMap(future, f, null);
    }

    public static <T, U> CompletableFuture<U> flatMap(CompletableFuture<T> future, Function<T, CompletableFuture<U>> f, ExecutorService executorService) {
        // The function always runs as a separate async stage, even when the future is already
        // complete. A null executor means the default async pool.
        return executorService != null
                ? future.thenComposeAsync(f, executorService)
                : future.thenComposeAsync(f);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(CompletableFuture<Either<A, B>> future, Function<A, CompletableFuture<Either<A1, B>>> f) {
        return flatMapLeft(future, f, null);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(CompletableFuture<Either<A, B>> future, Function<A, CompletableFuture<Either<A1, B>>> f, ExecutorService executorService) {
        // A Right is rewrapped unchanged, and f is called only for a Left.
        return flatMap(future, either -> either.fold(f, FutureUtils::completedAsRight), executorService);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(CompletableFuture<Either<A, B>> future, Function<B, CompletableFuture<Either<A, B1>>> f) {
        return flatMapRight(future, f, null);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(CompletableFuture<Either<A, B>> future, Function<B, CompletableFuture<Either<A, B1>>> f, ExecutorService executorService) {
        return flatMap(future, either -> either.fold(FutureUtils::completedAsLeft, f), executorService);
    }

    public static <T, U> CompletableFuture<Optional<U>> flatMapT(CompletableFuture<Optional<T>> future, Function<T, CompletableFuture<Optional<U>>> f) {
        return flatMapT(future, f, null);
    }

    public static <T, U> CompletableFuture<Optional<U>> flatMapT(CompletableFuture<Optional<T>> future, Function<T, CompletableFuture<Optional<U>>> f, ExecutorService executorService) {
        // An empty Optional short-circuits, so f is not called.
        return flatMap(future, optional -> OptionalUtils.fold(optional, f, () -> CompletableFuture.completedFuture(Optional.empty())), executorService);
    }

    public static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> eitherFuture, Function<A, ? extends U> mapLeft, Function<B, ? extends U> mapRight) {
        return fold(eitherFuture, mapLeft, mapRight, null);
    }

    public static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> eitherFuture, Function<A, ? extends U> mapLeft, Function<B, ? extends U> mapRight, ExecutorService executorService) {
        return map(eitherFuture, either -> either.fold(mapLeft, mapRight), executorService);
    }

    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> action) {
        ifCompleted(future, action, null);
    }

    /**
     * If the future completes exceptionally, the action never runs. The stage returned by
     * thenAcceptAsync is discarded, so an exception thrown by the action is not surfaced.
     */
    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> action, ExecutorService executorService) {
        if (executorService != null) {
            future.thenAcceptAsync(action, executorService);
        } else {
            future.thenAcceptAsync(action);
        }
    }

    public static <A, B> void ifLeft(CompletableFuture<Either<A, B>> eitherFuture, Consumer<? super A> action) {
        ifLeft(eitherFuture, action, null);
    }

    public static <A, B> void ifLeft(CompletableFuture<Either<A, B>> eitherFuture, Consumer<? super A> action, ExecutorService executorService) {
        if (executorService != null) {
            eitherFuture.thenAcceptAsync(either -> either.ifLeft(action), executorService);
        } else {
            eitherFuture.thenAcceptAsync(either -> either.ifLeft(action));
        }
    }

    public static <A, B> void ifRight(CompletableFuture<Either<A, B>> eitherFuture, Consumer<? super B> action) {
        ifRight(eitherFuture, action, null);
    }

    public static <A, B> void ifRight(CompletableFuture<Either<A, B>> eitherFuture, Consumer<? super B> action, ExecutorService executorService) {
        if (executorService != null) {
            eitherFuture.thenAcceptAsync(either -> either.ifRight(action), executorService);
        } else {
            eitherFuture.thenAcceptAsync(either -> either.ifRight(action));
        }
    }

    public static <A, B> CompletableFuture<Either<A, List<B>>> join(List<CompletableFuture<Either<A, B>>> futures,
                                                                    ExecutorService executorService) {
        // An empty list gives Right of an empty list. The futures are already running, and this
        // reduce only fixes result order. The first Left in list order becomes the result.
        CompletableFuture<Either<A, List<B>>> init = FutureUtils.completedAsRight(Collections.emptyList());
        return futures.stream().reduce(init,
                (listFut, valFut) -> FutureUtils.append(listFut, valFut, executorService),
                (l, r) -> FutureUtils.concat(l, r, executorService));
    }

    public static <A, B> CompletableFuture<Either<A, List<B>>> join(CompletableFuture<Either<A, B>> aFuture,
                                                                    CompletableFuture<Either<A, B>> bFuture,
                                                                    ExecutorService executorService) {
        // List.of rejects null elements, so a null Right value from either future fails the
        // result.
        return FutureUtils.flatMapRight(aFuture,
                a -> FutureUtils.mapRight(bFuture,
                        b -> List.of(a, b),
                        executorService),
                executorService);
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<T, U> f) {
        return map(future, f, null);
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<T, U> f, ExecutorService executorService) {
        return executorService != null
                ? future.thenApplyAsync(f, executorService)
                : future.thenApplyAsync(f);
    }

    public static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(CompletableFuture<Either<A, B>> future, Function<A, A1> mapLeft, Function<B, B1> mapRight, ExecutorService executorService) {
        // The executor is passed straight to thenApplyAsync, so it must not be null here, unlike
        // in the other helpers.
        return future.thenApplyAsync(either -> either.mapBoth(mapLeft, mapRight), executorService);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> eitherFuture, Function<A, A1> f) {
        return mapLeft(eitherFuture, f, null);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> eitherFuture, Function<A, A1> f, ExecutorService executorService) {
        return map(eitherFuture, either -> either.mapLeft(f), executorService);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> eitherFuture, Function<B, B1> f) {
        return mapRight(eitherFuture, f, null);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> eitherFuture, Function<B, B1> f, ExecutorService executorService) {
        return map(eitherFuture, either -> either.mapRight(f), executorService);
    }

    public static <T, U> CompletableFuture<Optional<U>> mapT(CompletableFuture<Optional<T>> future, Function<T, U> f) {
        return mapT(future, f, null);
    }

    public static <T, U> CompletableFuture<Optional<U>> mapT(CompletableFuture<Optional<T>> future, Function<T, U> f, ExecutorService executorService) {
        // f must not return null, because Optional.of would throw.
        return flatMapT(future, value -> CompletableFuture.completedFuture(Optional.of(f.apply(value))), executorService);
    }

    public static <A, B, C> CompletableFuture<Either<A, List<B>>> parallel(Collection<C> input,
                                                                           Function<C, CompletableFuture<Either<A, B>>> f,
                                                                           ExecutorService executorService) {
        // f is applied to every element up front, so all calls run at once. Results still come
        // back in input order.
        return FutureUtils.join(input.stream().map(f).collect(Collectors.toList()), executorService);
    }

    /**
     * Run {@code attempt} until it produces {@code Right(res)} or a {@code Left(error)} such that
     * {@link BillingResult#isRecoverable()} checks {@code false}. In case of failures, the {@code Left} side of the attempt
     * result will be ignored and a new attempt will be performed on retry <b>unless</b> {@link BillingResult#isRecoverable()}
     * checks {@code false} on it, in which case it be treated as the final result.
     *
     * @see #runWithRetry(Supplier, Predicate, Function, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, ExecutorService)
     */
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> attempt, AsyncRetryScheduler.Canceller canceller, ExecutorService executorService) {
        return runWithRetry(attempt, null, canceller, executorService);
    }

    /**
     * Same as {@link #runWithRetry(Supplier, AsyncRetryScheduler.Canceller, ExecutorService)}, except for an eventual
     * {@code policy} that will be used instead of the default one.
     */
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> attempt, AsyncRetryScheduler.RetryPolicy policy, AsyncRetryScheduler.Canceller canceller, ExecutorService executorService) {
        return runWithRetry(attempt,
                BillingResult::isRecoverable,
                AsyncRetryScheduler.Failure::toBillingResult,
                policy,
                canceller,
                executorService);
    }

    /**
     * Same as {@link #runWithRetry(Supplier, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, ExecutorService)},
     * except that no canceller will be provided.
     */
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> attempt, AsyncRetryScheduler.RetryPolicy policy, ExecutorService executorService) {
        return runWithRetry(attempt, policy, null, executorService);
    }

    /**
     * Same as {@link #runWithRetry(Supplier, AsyncRetryScheduler.Canceller, ExecutorService)}, except that no canceller will be
     * provided thus leaving the calls with no (natural) option to manually cancel it.
     */
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> attempt, ExecutorService executorService) {
        return runWithRetry(attempt, null, null, executorService);
    }

    /**
     * Similar to {@link #runWithRetry(Supplier, AsyncRetryScheduler.Canceller, ExecutorService)} but the failure type {@code L} and an eventual termination type {@code T} are generic.
     */
    static <L, T> CompletableFuture<Either<L, T>> runWithRetry(Supplier<CompletableFuture<Either<L, T>>> attempt, Predicate<L> shouldRetry, Function<AsyncRetryScheduler.Failure, L> terminationTypeFactory, AsyncRetryScheduler.RetryPolicy policy, AsyncRetryScheduler.Canceller canceller, ExecutorService executorService) {
        // This holds the most recent Left an attempt returned. It is written from attempt stages
        // that may run on different threads.
        AtomicReference<L> lastFailureReference = new AtomicReference<>();

        return FutureUtils.map(AsyncRetryScheduler.run(policy, canceller, () ->
                        FutureUtils.flatMap(attempt.get(), attemptResult ->
                                attemptResult.fold(failure -> {
                                            // Every failed attempt is logged, including the ones
                                            // that will be retried.
                                            Logger.errorD(failure.toString());
                                            lastFailureReference.set(failure);

                                            // A Left becomes a retry or terminate action for the
                                            // scheduler. A Right ends the loop with the attempt's
                                            // whole Either, which getRightOr later unwraps.
                                            return FutureUtils.completedAsLeft(shouldRetry.test(failure)
                                                    ? AsyncRetryScheduler.Action.forTryAgain()
                                                    : AsyncRetryScheduler.Action.forTerminate());
                                        },
                                        termination -> FutureUtils.completedAsRight(attemptResult)
                                ), executorService)),
                // When the scheduler gives up, report the last failure an attempt returned; if no
                // attempt failed, build the failure from the scheduler's own failure.
                retryResult -> retryResult.getRightOr(failure -> {
                    L lastFailure = lastFailureReference.get();
                    return Either.left(lastFailure == null ? terminationTypeFactory.apply(failure) : lastFailure);
                }),
                executorService
        );
    }

    /**
     * The future is neither cancelled nor completed here. runOnTimeout only runs if the future is
     * still pending when the delay elapses. All timeouts share one scheduler thread.
     */
    public static <T> void scheduleTimeout(CompletableFuture<T> future, long delay, TimeUnit unit, Runnable runOnTimeout, ExecutorService executorService) {
        TIMEOUT_SCHEDULER.schedule(() -> {
            // Wrap the scheduler-thread body in try/catch so an exception escaping
            // here is at least logged instead of disappearing into the scheduler
            // thread.
            try {
                // The future can still complete just after this check, so runOnTimeout may run for
                // a future that has just finished.
                if (future.isDone()) {
                    return;
                }

                // Don't run the runOnTimeout on this scheduler thread. Having heavy work
                // here would delay all later timeouts. Shunt it off asynchronously.
                voidAsync(runOnTimeout, executorService);
            } catch (Throwable throwable) {
                Logger.warnD(throwable, "scheduleTimeout: scheduler-thread body threw");
            }
        }, delay, unit);
    }

    public static <A, B, C> CompletableFuture<Either<A, List<B>>> sequence(Collection<C> input,
                                                                           Function<C, CompletableFuture<Either<A, B>>> f,
                                                                           ExecutorService executorService) {
        CompletableFuture<Either<A, List<B>>> init = FutureUtils.completedAsRight(Collections.emptyList());
        // f is applied while the stream is reduced. Results keep input order, and the first Left
        // in that order becomes the result.
        return input.stream().reduce(init,
                (listFut, val) -> FutureUtils.append(listFut, f.apply(val), executorService),
                (l, r) -> FutureUtils.concat(l, r, executorService));
    }

    /**
     * The timeout acts by cancelling the future, which then completes exceptionally with a
     * CancellationException. The same future is returned. If scheduling fails, this is only
     * logged, and the future has no timeout.
     */
    public static <T> CompletableFuture<T> timeout(CompletableFuture<T> future,
                                                   long delay,
                                                   TimeUnit unit,
                                                   Runnable runOnTimeout,
                                                   ExecutorService executorService) {
        try {
            TIMEOUT_SCHEDULER.schedule(() -> {
                // See `scheduleTimeout` for the rationale – wrap the whole body in a
                // try/catch so a scheduler-thread exception is logged.
                try {
                    // cancel returns false when the future is already done, so runOnTimeout only
                    // runs when the timeout actually ended the future.
                    if (future.cancel(true)) {
                        // Don't run the runOnTimeout on this scheduler thread – see comment above.
                        voidAsync(runOnTimeout, executorService);
                    }
                } catch (Throwable throwable) {
                    Logger.warnD(throwable, "timeout: scheduler-thread for a future threw (" + future + ")");
                }
            }, delay, unit);
        } catch (Throwable throwable) {
            Logger.errorD(throwable, "timeout: failed to schedule a timed out for a future (" + future + ")");
        }

        return future;
    }

    /**
     * If the predicate is true, the value becomes the Left. Otherwise the value is dropped and the
     * Right comes from toRight.
     */
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(CompletableFuture<A> future, Function<? super A, Boolean> toPredicate, Supplier<? extends B> toRight) {
        return toLeft(future, toPredicate, toRight, null);
    }

    public static <A, B> CompletableFuture<Either<A, B>> toLeft(CompletableFuture<A> future,
                                                                Function<? super A, Boolean> toPredicate,
                                                                Supplier<? extends B> toRight,
                                                                ExecutorService executorService) {
        return map(future,
                t -> toPredicate.apply(t)
                        ? Either.left(t)
                        : Either.right(toRight.get()),
                executorService);
    }

    /**
     * If the predicate is true, the value becomes the Right. Otherwise the value is dropped and
     * the Left comes from toLeft.
     */
    public static <A, B> CompletableFuture<Either<A, B>> toRight(CompletableFuture<B> future, Function<? super B, Boolean> toPredicate, Supplier<? extends A> toLeft) {
        return toRight(future, toPredicate, toLeft, null);
    }

    public static <A, B> CompletableFuture<Either<A, B>> toRight(CompletableFuture<B> future,
                                                                 Function<? super B, Boolean> toPredicate,
                                                                 Supplier<? extends A> toLeft,
                                                                 ExecutorService executorService) {
        return map(future,
                t -> toPredicate.apply(t)
                        ? Either.right(t)
                        : Either.left(toLeft.get()),
                executorService);
    }

    /**
     * The future completes with null. A runnable that throws is logged by async and fails the
     * returned future.
     */
    public static CompletableFuture<Void> voidAsync(Runnable runnable, ExecutorService executorService) {
        return async(() -> {
            runnable.run();
            return null;
        }, executorService);
    }

    public static <A, B> void voidFold(CompletableFuture<Either<A, B>> future, Consumer<? super A> onLeft, Consumer<? super B> onRight) {
        voidFold(future, onLeft, onRight, null);
    }

    public static <A, B> void voidFold(CompletableFuture<Either<A, B>> future, Consumer<? super A> onLeft, Consumer<? super B> onRight, ExecutorService executorService) {
        // Nothing runs if the future completes exceptionally.
        ifCompleted(future, either -> either.voidFold(onLeft, onRight), executorService);
    }

    /**
     * Run up to {@code maxParallel} of the given task suppliers at any one time, retaining input
     * order of results. Each supplier is only invoked when a slot is free, so at most
     * {@code maxParallel} underlying calls are in flight. Fail-fast: the first task failure
     * completes the aggregate exceptionally (callers that need an Either pipeline should catch and
     * convert at the item level).
     */
    public static <T> CompletableFuture<List<T>> windowed(List<Supplier<CompletableFuture<T>>> tasks,
                                                          int maxParallel,
                                                          ExecutorService executorService) {
        int total = tasks.size();
        // An empty task list lands here too, since any maxParallel is then either zero or less or
        // at least zero. This matters because the windowed path would never complete done with
        // zero outstanding tasks.
        if (maxParallel <= 0 || maxParallel >= total) {
            return all(
                    tasks.stream().map(Supplier::get).collect(Collectors.toList()),
                    executorService
            );
        }

        // The list is pre-filled with nulls so each result can be set at its own index, whatever
        // order the tasks finish in.
        List<T> results = new ArrayList<>(Collections.nCopies(total, null));
        AtomicInteger nextIndex = new AtomicInteger(0);
        // This counts tasks not yet finished successfully. For example, with 5 tasks and
        // maxParallel 2, tasks 0 and 1 start first, and each success starts the next one until the
        // count drops from 5 to 0.
        AtomicInteger outstanding = new AtomicInteger(total);
        CompletableFuture<List<T>> done = new CompletableFuture<>();

        // The one-element array lets the lambda refer to itself so it can start the next task.
        Runnable[] startNextRef = new Runnable[1];
        startNextRef[0] = () -> {
            // getAndIncrement hands each index to exactly one caller. Callers that draw an index
            // past the end just stop.
            int index = nextIndex.getAndIncrement();
            if (index >= total) {
                return;
            }

            CompletableFuture<T> task;
            try {
                // If the supplier throws here, outstanding never reaches zero, so done has to be
                // failed directly.
                task = tasks.get(index).get();
            } catch (Throwable initError) {
                // The supplier itself threw synchronously, propagate so callers see the failure
                // instead of hanging waiting on a CompletableFuture that'll never be produced.
                done.completeExceptionally(initError);
                return;
            }

            task.whenComplete((value, throwable) -> {
                if (throwable != null) {
                    // First-failure wins; the outstanding work keeps running but its result
                    // gets dropped.
                    done.completeExceptionally(throwable);
                    return;
                }

                results.set(index, value);
                if (outstanding.decrementAndGet() == 0) {
                    done.complete(results);
                } else {
                    // Each success starts exactly one more task, which keeps at most maxParallel
                    // in flight. After a failure, no further tasks are started.
                    startNextRef[0].run();
                }
            });
        };

        // Prime the pump. The first maxParallel starts happen synchronously here; the last
        // completion chain fires done. Note: outstanding.decrementAndGet() is atomic so a race
        // between the last two completions landing concurrently is safe — exactly one caller
        // sees the zero and completes done.
        for (int i = 0; i < maxParallel; i++) {
            startNextRef[0].run();
        }

        return done;
    }

}
