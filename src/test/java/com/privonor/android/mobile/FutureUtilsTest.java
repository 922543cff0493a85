/*
 * Tests FutureUtils helpers on futures, mostly futures of Either. They cover the order of results
 * and which Left wins in join, parallel and sequence; short-circuiting on Left; the concurrency
 * limit of windowed; timeout cancellation; and runWithRetry with a RetryPolicy and a Canceller.
 * Each test uses a cached pool that is shut down afterwards.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FutureUtilsTest {
    /**
     * Allows three attempts in all, as the exhausted retry case counts.
     */
    private static final AsyncRetryScheduler.RetryPolicy FAST = new AsyncRetryScheduler.RetryPolicy(3, 10L);
    /**
     * BillingResult.of takes an error and whether a retry may help; RECOVERABLE is retried and
     * FATAL stops the retries at once.
     */
    private static final BillingResult RECOVERABLE = BillingResult.of(Error.of("busy"), true);
    private static final BillingResult FATAL = BillingResult.of(Error.of("denied"), false);

    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void shutDown() {
        executor.shutdownNow();
    }

    @Test
    public void joinKeepsInputOrderAndTheFirstLeftInListOrderWins() {
        // slow stays pending while "later" is already a Left, so joined must wait: the first Left
        // in list order wins, not the first to finish.
        final CompletableFuture<Either<String, Integer>> slow = new CompletableFuture<>();
        final CompletableFuture<Either<String, List<Integer>>> joined = FutureUtils.join(
                List.of(slow, FutureUtils.completedAsRight(2), FutureUtils.completedAsLeft("later")), executor);
        assertFalse(joined.isDone());
        // Completing slow with "first" decides the result, though "later" finished earlier.
        slow.complete(Either.left("first"));
        assertEquals("first", joined.join().fold(error -> error, list -> null));

        final List<Integer> calls = new ArrayList<>();
        // Results come back in input order, and the mapping function was called in list order, as
        // calls shows.
        assertEquals(List.of(10, 20, 30), FutureUtils.<String, Integer, Integer>parallel(List.of(1, 2, 3), n -> {
            calls.add(n);
            return FutureUtils.completedAsRight(n * 10);
        }, executor).join().getRightOr(error -> null));
        assertEquals(List.of(1, 2, 3), calls);
        // An empty input gives a Right empty list, and the mapping function, which returns null,
        // is never called.
        assertEquals(List.of(), FutureUtils.<String, Integer, Integer>sequence(List.of(), n -> null, executor).join().getRightOr(e -> null));
    }

    @Test
    public void eitherCombinatorsShortCircuitOnLeft() {
        final AtomicInteger calls = new AtomicInteger();
        final CompletableFuture<Either<String, Integer>> left = FutureUtils.completedAsLeft("no");
        // A Left skips the function, so calls stays 0.
        assertEquals("no", FutureUtils.flatMapRight(left, value -> {
            calls.incrementAndGet();
            return FutureUtils.<String, Integer>completedAsRight(value);
        }, executor).join().fold(error -> error, value -> null));
        assertEquals(0, calls.get());

        // fold applies the left function: "no" becomes "no!".
        assertEquals("no!", FutureUtils.fold(left, error -> error + "!", value -> "yes", executor).join());
        // dropLeft replaces the Left's value with Unit, so folding the left side gives the Unit
        // instance.
        assertEquals(Unit.getInstance(), FutureUtils.dropLeft(left, executor).join().fold(error -> error, value -> null));
        // mapRight turns Right 2 into Right 4.
        assertEquals(4, (int) FutureUtils.mapRight(FutureUtils.<String, Integer>completedAsRight(2), value -> value * 2, executor)
                .join().getRightOr(error -> 0));
        // The two-argument join lists both Rights in argument order.
        assertEquals(List.of(1, 2), FutureUtils.join(FutureUtils.<String, Integer>completedAsRight(1),
                FutureUtils.completedAsRight(2), executor).join().getRightOr(error -> null));
    }

    @Test
    public void windowedNeverRunsMoreThanTheLimitAtOnceAndKeepsOrder() {
        final AtomicInteger inFlight = new AtomicInteger();
        final AtomicInteger maxInFlight = new AtomicInteger();
        final List<Supplier<CompletableFuture<Integer>>> tasks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            final int index = i;
            tasks.add(() -> {
                // Counting happens when the supplier is called, so the peak measures tasks started
                // but not yet finished.
                maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
                return CompletableFuture.supplyAsync(() -> {
                    sleep(5);
                    inFlight.decrementAndGet();
                    return index;
                }, executor);
            });
        }
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), FutureUtils.windowed(tasks, 3, executor).join());
        assertTrue(maxInFlight.get() <= 3);

        // One failing task among three, run one at a time, fails the whole result, so join throws
        // CompletionException.
        final CompletableFuture<List<Integer>> failed = FutureUtils.windowed(List.of(
                () -> CompletableFuture.completedFuture(1),
                () -> CompletableFuture.failedFuture(new IllegalStateException("task")),
                () -> CompletableFuture.completedFuture(3)), 1, executor);
        assertThrows(CompletionException.class, failed::join);
    }

    @Test
    public void timeoutCancelsOnlyAPendingFuture() throws Exception {
        final CompletableFuture<Void> timedOut = new CompletableFuture<>();
        final CompletableFuture<Void> onTimeout = new CompletableFuture<>();
        // The callback completes onTimeout, so waiting on it proves the 20 ms timeout fired.
        FutureUtils.timeout(timedOut, 20, TimeUnit.MILLISECONDS, () -> onTimeout.complete(null), executor);
        onTimeout.get(5, TimeUnit.SECONDS);
        // The pending future was cancelled, so join throws CancellationException.
        assertThrows(CancellationException.class, timedOut::join);

        final AtomicInteger timeouts = new AtomicInteger();
        final CompletableFuture<String> done = FutureUtils.timeout(CompletableFuture.completedFuture("ok"), 1,
                TimeUnit.MILLISECONDS, timeouts::incrementAndGet, executor);
        // Waiting 50 ms gives the 1 ms timer ample time; an already completed future keeps "ok"
        // and the callback never runs.
        sleep(50);
        assertEquals("ok", done.join());
        assertEquals(0, timeouts.get());
    }

    @Test
    public void retryRunsUntilSuccessStopsOnUnrecoverableAndReportsTheLastFailure() {
        final AtomicInteger attempts = new AtomicInteger();
        // Attempts 1 and 2 fail recoverably (attempts < 3), and attempt 3 returns "done".
        final Either<BillingResult, String> success = FutureUtils.runWithRetry(() -> outcome(attempts.incrementAndGet() < 3, RECOVERABLE, "done"), FAST, executor).join();
        assertEquals("done", success.getRightOr(failure -> null));
        assertEquals(3, attempts.get());

        attempts.set(0);
        // A FATAL failure ends the retries after a single attempt and is returned as it is.
        final Either<BillingResult, String> fatal = FutureUtils.runWithRetry(() -> outcome(attempts.incrementAndGet() > 0, FATAL, "never"), FAST, executor).join();
        assertEquals(FATAL, fatal.fold(failure -> failure, value -> null));
        assertEquals(1, attempts.get());

        attempts.set(0);
        // Always recoverable, so all three attempts allowed by the policy run and the last failure
        // is returned.
        final Either<BillingResult, String> exhausted = FutureUtils.runWithRetry(() -> outcome(attempts.incrementAndGet() > 0, RECOVERABLE, "never"), FAST, executor).join();
        assertEquals(RECOVERABLE, exhausted.fold(failure -> failure, value -> null));
        assertEquals(3, attempts.get());
    }

    @Test
    public void aCancelledRetryStopsBeforeTheNextAttempt() {
        final AsyncRetryScheduler.Canceller canceller = new AsyncRetryScheduler.Canceller();
        final AtomicInteger attempts = new AtomicInteger();
        final Either<BillingResult, String> cancelled = FutureUtils.runWithRetry(() -> {
            attempts.incrementAndGet();
            canceller.cancel();
            return outcome(true, RECOVERABLE, null);
        }, FAST, canceller, executor).join();
        assertEquals(RECOVERABLE, cancelled.fold(failure -> failure, value -> null));
        assertEquals(1, attempts.get());

        // The canceller was already cancelled, so the attempt never runs. The fold gives false
        // only for a Left whose BillingResult is not recoverable.
        canceller.cancel();
        final Either<BillingResult, String> neverRun = FutureUtils.<String>runWithRetry(
                () -> FutureUtils.completedAsRight("ran"), canceller, executor).join();
        assertFalse(neverRun.fold(BillingResult::isRecoverable, value -> true));
    }

    /**
     * Gives an already completed Left of failure when fails is true, else a Right of value.
     */
    private static CompletableFuture<Either<BillingResult, String>> outcome(boolean fails, BillingResult failure, String value) {
        return fails ? FutureUtils.completedAsLeft(failure) : FutureUtils.completedAsRight(value);
    }

    /**
     * Restores the interrupt flag instead of dropping it.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
