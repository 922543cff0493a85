/*
 * Tests the order-status cache, which hands out one future per order id and calls the fetch
 * supplier only when it holds no usable entry. The fetch helper wraps a given future in a supplier
 * that counts its calls, so the shared counter shows how many real fetches happened. A
 * single-thread executor is passed to every query and shut down after each test. Robolectric's
 * clock is advanced to age entries out.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusCacheTest {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PrivonorOrderStatusCache cache = new PrivonorOrderStatusCache();
    private final AtomicInteger calls = new AtomicInteger();

    @After
    public void shutDown() {
        executor.shutdownNow();
    }

    /**
     * Every supplier built here returns the same given future and bumps the shared counter, so a
     * query served from the cache leaves the count unchanged.
     */
    private Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> fetch(
            CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> result) {
        return () -> {
            calls.incrementAndGet();
            return result;
        };
    }

    @Test
    public void queriesForOneOrderShareOneCallAndReuseItsResultWithinItsTime() {
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> pending = new CompletableFuture<>();
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> first = cache.query(7, fetch(pending), executor);
        // A second query while the first is still pending gets the very same future and triggers
        // no new call.
        assertSame(first, cache.query(7, fetch(pending), executor));
        assertEquals(1, calls.get());

        final StoreApi.OrderStatus status = new StoreApi.OrderStatus();
        pending.complete(Either.right(Maybe.of(status)));
        assertSame(status, first.join().getRightOr(error -> null).orElse(null));
        // After success the entry is reused (same future, count still 1); a different id, 8, makes
        // the second call.
        assertSame(first, cache.query(7, fetch(pending), executor));
        cache.query(8, fetch(pending), executor);
        assertEquals(2, calls.get());

        // 600 ms is enough for order 7's entry to age out, so it is fetched again, which is the
        // third call, and a new future is returned.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertNotSame(first, cache.query(7, fetch(pending), executor));
        assertEquals(3, calls.get());
    }

    @Test
    public void failuresAreNotCachedAndClearFailsPendingQueries() {
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> failed = FutureUtils.completedAsLeft(Error.of("down"));
        assertEquals("down", cache.query(9, fetch(failed), executor).join().fold(error -> error.message, status -> null));
        // A left result is not kept: querying 9 again calls the supplier again, bringing the count
        // to 2.
        cache.query(9, fetch(failed), executor).join();
        assertEquals(2, calls.get());

        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> pending = cache.query(10, fetch(new CompletableFuture<>()), executor);
        // Clearing while 10 is still pending completes its future with a left that mentions
        // "cleared", so the waiter is not left hanging.
        cache.clear();
        assertTrue(pending.join().fold(error -> error.message, status -> "").contains("cleared"));
    }
}
