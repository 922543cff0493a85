/*
 * Keeps decoded JWTs keyed by their raw token string so repeated decode calls skip re-parsing.
 * Entries live in an access-ordered LinkedHashMap guarded by stateLock, bounded by maxCapacity and
 * an idle TTL on the elapsedRealtime clock. Eviction always walks from the least recently used
 * end. create registers the instance with the application context so Android memory callbacks can
 * clear all entries or only stale ones. shutdown unregisters it, after which decode returns Left.
 */
package com.privonor.android.mobile;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

final class JWTCache implements ComponentCallbacks2 {

    /**
     * Used when create gets a capacity of zero or less.
     */
    private static final int DEFAULT_MAX_CAPACITY = 8;
    /**
     * Five minutes; used when create gets a null TTL.
     */
    private static final long DEFAULT_ENTRY_TTL_MILLIS = 300_000L;

    /**
     * Immutable; a cache hit stores a fresh copy with the new access time instead of changing this
     * one.
     */
    private static final class CacheEntry {
        public final DecodedJWT decodedJWT;
        public final long lastAccessTimeMillis;

        public CacheEntry(DecodedJWT decodedJWT, long lastAccessTimeMillis) {
            this.decodedJWT = decodedJWT;
            this.lastAccessTimeMillis = lastAccessTimeMillis;
        }

        public boolean isExpired(long nowMs, long ttlMs) {
            // The TTL counts from the last access, not from creation, so a token that is read
            // regularly stays cached. A TTL of zero or less keeps entries for good.
            return ttlMs > 0 && nowMs - lastAccessTimeMillis >= ttlMs;
        }

        public CacheEntry withLastAccessTimeMillis(long lastAccessTimeMs) {
            return new CacheEntry(decodedJWT, lastAccessTimeMs);
        }
    }

    /**
     * Guards entries and context; after construction, every read or write of either happens while
     * holding this lock.
     */
    private final Object stateLock = new Object();

    // Access-ordered implementation of an LRU cache,
    // thread-safety is handled via `stateLock`
    private final LinkedHashMap<String, CacheEntry> entries;

    // `null` means "shut down"
    private Context context;

    private final int maxCapacity;

    private final long entryTtlMillis;

    /**
     * Stores, and registers with, the application context rather than the given one. Any failure,
     * including a null context, yields Left.
     */
    public static Either<Error, JWTCache> create(Context context, int maxCapacity, Long entryTtlMillis) {
        try {
            final Context safeContext = context.getApplicationContext();
            final JWTCache instance = new JWTCache(safeContext, maxCapacity, entryTtlMillis);
            safeContext.registerComponentCallbacks(instance);
            return Either.right(instance);
        } catch (Exception e) {
            Logger.errorD(e, "Failed to register a callback with the application context");
            return Either.left(Error.of("Failed to register a callback with the application context"));
        }
    }

    private JWTCache(Context context, int maxCapacity, Long entryTtlMillis) {
        this.context = context;
        // Example: create(ctx, 0, null) gives capacity 8 and a TTL of 300000 ms, logged as
        // "300.0sec". A TTL of 0 or below is kept as is and logged as "persistent".
        this.maxCapacity = maxCapacity > 0 ? maxCapacity : DEFAULT_MAX_CAPACITY;
        this.entryTtlMillis = entryTtlMillis != null ? entryTtlMillis : DEFAULT_ENTRY_TTL_MILLIS;
        // The true flag selects access order, so each get or put moves a key to the tail and
        // iteration starts at the least recently used entry, which evictOldestUnsafe relies on.
        this.entries = new LinkedHashMap<>(this.maxCapacity, 0.75f, true);
        Logger.debug("[JWTCache] Initialized (max_capacity=%d ttl=%s)",
                this.maxCapacity,
                this.entryTtlMillis <= 0 ? "persistent" : String.valueOf(this.entryTtlMillis / 1000f) + "sec");
    }

    // returns up-to-date decoded token after caching it, if it wasn't already cached
    public Either<Error, DecodedJWT> decode(String unvalidatedToken) {
        Logger.debug("[JWTCache] Received a request to decode JWT");
        return NonEmptyString.of(unvalidatedToken, () -> Error.of("Tried to decode an invalid token"))
                .flatMapRight(token -> {
                    synchronized (stateLock) {
                        if (context == null) {
                            return Either.left(Error.of("Cache has been shutdown, a new instance must be created"));
                        }
                        // elapsedRealtime is monotonic, so changes to the wall clock cannot expire
                        // or revive entries.
                        final long nowMs = SystemClock.elapsedRealtime();
                        final CacheEntry existingEntry = entries.get(token.toString());
                        final Either<Error, CacheEntry> decodedEntry;
                        if (existingEntry != null) {
                            Logger.debug("[JWTCache] Found an existing cached decoded JWT");
                            // A hit reuses the decoded token without checking the TTL. The put
                            // below stores the refreshed access time, so an entry that is still
                            // present is served even after idling past the TTL.
                            decodedEntry = Either.right(existingEntry.withLastAccessTimeMillis(nowMs));
                        } else {
                            Logger.debug("[JWTCache] No cached decoded JWT, decoding and caching");
                            decodedEntry = DecodedJWT.parse(token.toString()).mapRight(decodedJWT -> new CacheEntry(decodedJWT, nowMs));

                            // make more room for the new entry
                            final int[] freeSlots = new int[]{entries.size() - maxCapacity + 1};
                            // freeSlots starts at size - maxCapacity + 1. With capacity 8 and 8
                            // entries it is 1, so the oldest entry is forced out; with 5 entries
                            // it is -2, so only expired entries go. It is held in an array so the
                            // lambda can decrement it. Because access order matches access time,
                            // no expired entry lies behind the first fresh one. This runs before
                            // the parse result is checked, so a failed decode can still evict.
                            evictOldestUnsafe(entry -> freeSlots[0]-- > 0 || entry.isExpired(nowMs, entryTtlMillis));
                        }
                        // Only a successful decode is stored; a put on an existing key replaces
                        // the old CacheEntry.
                        decodedEntry.ifRight(entry -> entries.put(token.toString(), entry));

                        return decodedEntry.mapRight(entry -> entry.decodedJWT);
                    }
                });
    }

    /**
     * Clears all entries but leaves the cache usable, unlike shutdown.
     */
    public void evictAll() {
        synchronized (stateLock) {
            Logger.debug("[JWTCache] Evicting everything (num_entries=%d).." , entries.size());
            entries.clear();
        }
    }

    /**
     * The clock is read before the lock is taken, so a thread kept waiting on the lock evicts
     * against a slightly earlier time, which only keeps entries longer.
     */
    public void evictAllStale() {
        Logger.debug("[JWTCache] Evicting stale entries..");
        final long nowMs = SystemClock.elapsedRealtime();
        synchronized (stateLock) {
            evictOldestUnsafe(entry -> entry.isExpired(nowMs, entryTtlMillis));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // unused
    }

    @Override
    public void onLowMemory() {
        Logger.debug("[JWTCache] Handling `onLowMemory`..");
        evictAll();
    }

    @Override
    public void onTrimMemory(int level) {
        // Severe levels clear everything, milder ones drop only expired entries, and any other
        // level is ignored.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Logger.debug("[JWTCache] onTrimMemory (level=%d): evicting all..", level);
                evictAll();
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.debug("[JWTCache] onTrimMemory (level=%d): evicting stale only..", level);
                evictAllStale();
                break;
        }
    }

    /**
     * context is set to null under the lock so concurrent decode calls see the shutdown;
     * unregistering happens after the lock is released. A second call finds null and skips
     * unregistering.
     */
    public void shutdown() {
        Logger.debug("[JWTCache] Shutdown");
        final Context forUnregister;
        synchronized (stateLock) {
            entries.clear();
            forUnregister = context;
            context = null;
        }
        if (forUnregister != null) {
            forUnregister.unregisterComponentCallbacks(this);
        }
    }

    /**
     * Callers must hold stateLock. Removes entries from the least recently used end while the
     * predicate holds and stops at the first entry it rejects. Removal goes through the iterator
     * so the map is not changed behind the iteration.
     */
    private void evictOldestUnsafe(Function<CacheEntry, Boolean> evictionPredicate) {
        if (entries.isEmpty()) {
            return;
        }
        final Iterator<Map.Entry<String, CacheEntry>> iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, CacheEntry> entry = iter.next();
            if (!evictionPredicate.apply(entry.getValue())) {
                break;
            }
            iter.remove();
            Logger.debug("[JWTCache] Evicted an entry");
        }
    }

}
