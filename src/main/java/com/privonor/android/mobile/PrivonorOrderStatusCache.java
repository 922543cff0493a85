/*
 * Deduplicates order-status lookups by order id: query returns one shared future to concurrent or
 * recent callers and starts the supplied fetch only when the map holds no live entry for that id.
 * All map access is guarded by entriesLock. Completed entries are purged lazily on each query once
 * TTL_MILLIS has passed since they were created. Failed fetches are dropped so the next query
 * fetches again, and clear empties the map and fails any future still pending.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

final class PrivonorOrderStatusCache {
    private static final long TTL_MILLIS = 500;

    private final Map<Long, CacheEntry> entries = new HashMap<>();
    private final Object entriesLock = new Object();

    void clear() {
        // Entries are copied out and completed after the lock is released, so code chained on
        // those futures does not run while entriesLock is held.
        final List<CacheEntry> entries = new ArrayList<>();
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[OrderStatusCache] clear (num_entries=%d)", this.entries.size());
            }
            entries.addAll(this.entries.values());
            this.entries.clear();
        }
        for (CacheEntry entry : entries) {
            if (!entry.future.isDone()) {
                FutureUtils.completeAsLeft(entry.future, Error.of("Order status cache was cleared before the query completed"));
            }
        }
    }

    CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> query(long id, Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> queryFuture, ExecutorService executor) {
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
        final CacheEntry entry;
        synchronized (entriesLock) {
            final long now = SystemClock.elapsedRealtime();
            // Expiry counts from creation, not completion: an entry created at 1000 ms and
            // finished at 1400 ms is purged by a query at 1500 ms or later. A pending entry is
            // never purged, whatever its age.
            entries.values().removeIf(e -> e.isExpired(now));
            // Reuse an in-flight or recently completed query for the same order.
            final CacheEntry existingEntry = entries.get(id);
            if (existingEntry != null) {
                future = existingEntry.future;
                entry = null;
            } else {
                entry = new CacheEntry(FutureUtils.deferred(), now);
                entries.put(id, entry);
                future = entry.future;
            }
        }
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[OrderStatusCache] query (order_id=%d fetching=%b)", id, entry != null);
        }
        if (entry != null) {
            // The supplier is called only by the caller that created the entry, and outside the
            // lock; its outcome is handled on the given executor.
            FutureUtils.ifCompleted(queryFuture.get(), e -> {
                e.voidFold(error -> {
                    // Failed queries are not cached.
                    synchronized (entriesLock) {
                        // The identity check keeps a newer entry for the same id, put in after a
                        // clear, from being removed by this stale failure.
                        if (entries.get(id) == entry) {
                            entries.remove(id);
                        }
                    }
                    // clear may already have failed this future, so it is only completed if still
                    // pending.
                    if (!entry.future.isDone()) {
                        FutureUtils.completeAsLeft(entry.future, error);
                    }
                }, result -> {
                    if (!entry.future.isDone()) {
                        FutureUtils.completeAsRight(entry.future, result);
                    }
                });
            }, executor);
        }
        return future;
    }

    private static final class CacheEntry {
        public final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
        public final long createdAtMillis;

        public CacheEntry(CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future, long createdAtMillis) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        private boolean isExpired(long now) {
            return future.isDone() && now - createdAtMillis >= TTL_MILLIS;
        }
    }
}
