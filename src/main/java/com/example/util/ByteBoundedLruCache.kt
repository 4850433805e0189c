/*
 * Maps keys to values under a byte budget measured by the caller-supplied sizeOf, with every
 * access guarded by one fair read/write lock. Reads compare now() with a per-key deadline in
 * freshUntil and skip expired entries, but they never remove them. Writes go through putLocked,
 * which updates the byte tally and the deadline. trimToBudgetLocked then drops expired entries
 * first and, if still over budget, evicts the oldest-inserted entries. entries, freshUntil, bytes
 * and both counters are shared state and are touched only while the lock is held.
 */
package com.example.util

import com.example.data.model.CallerEntity
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Thread-safe, byte-budgeted memory cache. Entries keep insertion order; reads do not reorder them,
 * so iterating [snapshot] / [getValues] / [getKeys] follows insert order.
 *
 * When the cache would exceed [budgetBytes] the **oldest-inserted** entry is evicted first
 * (drop-oldest) — documented name: [EVICTION_ORDER].
 *
 * **TTL — at-least TTL:** each entry may specify an absolute freshness window; a miss happens on
 * the first access at or after `insertedAt + ttlMillis`. Defaults: [CallerEntity] identity and
 * [ContactLookupHelper.ResolvedCaller] use [CALLER_IDENTITY_TTL_MILLIS] after insert/update.
 */
@Suppress("TooManyFunctions") // Map-style API for a single type-erased shared cache
internal class ByteBoundedLruCache<K : Any, V : Any> internal constructor(
    private val maxBytes: Long,
    private val sizeOf: (K, V) -> Long,
) {

    /**
     * At-least-one-day freshness for caller identity data.
     */
    internal companion object {
        /**
         * 24 × 3,600,000 ms = 86,400,000 ms, which is one day.
         */
        const val CALLER_IDENTITY_TTL_MILLIS: Long = 24L * 3_600_000L
        const val EVICTION_ORDER: String = "FIRST_IN_FIRST_OUT"
    }

    /** Clock used for freshness checks. */
    internal var now: () -> Long = { System.currentTimeMillis() }

    /**
     * Fair mode hands the lock out in arrival order, so a steady stream of readers cannot hold off
     * a waiting writer indefinitely.
     */
    private val lock = ReentrantReadWriteLock(true)
    private val readLock = lock.readLock()
    private val writeLock = lock.writeLock()

    /**
     * accessOrder is false, so get does not move a key and replacing a value keeps the key's
     * original position; trimming therefore removes the earliest-inserted key first.
     */
    private val entries = LinkedHashMap<K, V>(64, 0.75f, false)
    /**
     * Absolute deadline in now() milliseconds; a key with no entry here never expires.
     */
    private val freshUntil = HashMap<K, Long>()
    /**
     * Sum of sizeOf for stored pairs, each counted as at least 1. Removal subtracts a freshly
     * recomputed sizeOf, so sizeOf must return the same number for the same pair every time.
     */
    private var bytes = 0L
    private var evictions = 0L
    private var expiredEntries = 0L

    val size: Int
        get() = readLocked { entries.size }

    val sizeInBytes: Long
        get() = readLocked { bytes }

    val evictionCount: Long
        get() = readLocked { evictions }

    val expiryCount: Long
        get() = readLocked { expiredEntries }

    val budgetBytes: Long
        get() = maxBytes

    /**
     * A null key returns null without taking the lock.
     */
    operator fun get(key: K?): V? {
        if (key == null) return null
        return readLocked {
            val value = entries[key] ?: return@readLocked null
            // A stale entry reads as a miss, yet it stays stored and counted in bytes until a trim
            // over budget removes it.
            if (hasGoneStaleLocked(key, now())) null else value
        }
    }

    fun getOrNull(key: K?): V? = get(key)

    /** Batch read under a single lock acquisition. */
    fun getAll(keys: Collection<K>): Map<K, V> {
        if (keys.isEmpty()) return emptyMap()
        val out = LinkedHashMap<K, V>()
        readLock.lock()
        try {
            // One timestamp for the whole batch, so every key is judged at the same instant.
            val atTime = now()
            for (key in keys) {
                val value = entries[key] ?: continue
                if (!hasGoneStaleLocked(key, atTime)) out[key] = value
            }
        } finally {
            readLock.unlock()
        }
        return out
    }

    fun containsKey(key: K?): Boolean {
        if (key == null) return false
        return readLocked {
            // Stored values are non-null, so a null lookup here means the key is absent.
            entries[key] != null && !hasGoneStaleLocked(key, now())
        }
    }

    operator fun set(key: K, value: V) {
        put(key, value)
    }

    /**
     * Default TTL: [CALLER_IDENTITY_TTL_MILLIS] for [CallerEntity] and [ContactLookupHelper.ResolvedCaller]
     * on insert/update; unlisted value types are cached until byte eviction. Pass [expiresInMillis]
     * to override explicitly (including for new value types).
     */
    fun put(
        key: K?,
        value: V?,
        expiresInMillis: Long? = null,
    ): V? {
        // A null key or value changes nothing and returns null, not the previous value.
        if (key == null || value == null) return null
        return writeLocked { putLocked(key, value, expiresInMillis, trimNow = true) }
    }

    fun putAll(
        items: Map<K, V>,
        expiresInMillis: Long? = null,
    ) {
        if (items.isEmpty()) return
        writeLocked {
            // Trimming waits until the whole batch is in, so the tally may exceed the budget
            // mid-batch, and the final trim may evict entries from this same batch.
            for ((key, value) in items) putLocked(key, value, expiresInMillis, trimNow = false)
            trimToBudgetLocked()
        }
    }

    fun remove(key: K?): V? {
        if (key == null) return null
        return writeLocked {
            val removed = entries.remove(key)
            // Subtracting with the same floor of 1 used on insert returns the tally to its prior
            // value.
            if (removed != null) bytes -= sizeOf(key, removed).coerceAtLeast(1L)
            freshUntil.remove(key)
            removed
        }
    }

    /** Drops all entries without counting them as evictions. */
    fun evictAll() = writeLocked {
        entries.clear()
        freshUntil.clear()
        bytes = 0L
    }

    fun clear() = evictAll()

    /**
     * Stale keys/values are omitted from reads; they are dropped only when a trim runs over budget.
     */
    fun snapshot(): Map<K, V> {
        val out = LinkedHashMap<K, V>()
        readLock.lock()
        try {
            val atTime = now()
            for ((key, value) in entries) {
                if (!hasGoneStaleLocked(key, atTime)) out[key] = value
            }
        } finally {
            readLock.unlock()
        }
        return out
    }

    fun getValues(): Collection<V> {
        val out = ArrayList<V>()
        readLock.lock()
        try {
            val atTime = now()
            for ((key, value) in entries) {
                if (!hasGoneStaleLocked(key, atTime)) out.add(value)
            }
        } finally {
            readLock.unlock()
        }
        return out
    }

    fun getKeys(): Set<K> {
        val out = LinkedHashSet<K>()
        readLock.lock()
        try {
            val atTime = now()
            for (key in entries.keys) {
                if (!hasGoneStaleLocked(key, atTime)) out.add(key)
            }
        } finally {
            readLock.unlock()
        }
        return out
    }

    /** Bulk predicate scan with a single lock for the pass. */
    fun filterValues(predicate: (V) -> Boolean): List<V> {
        val out = ArrayList<V>()
        readLock.lock()
        try {
            val atTime = now()
            for ((key, value) in entries) {
                if (!hasGoneStaleLocked(key, atTime) && predicate(value)) out.add(value)
            }
        } finally {
            readLock.unlock()
        }
        return out
    }

    /**
     * With a deadline of 1000 + 500 = 1500, a read at 1499 hits and a read at 1500 misses.
     */
    private fun hasGoneStaleLocked(key: K, now: Long): Boolean {
        val expiresAt = freshUntil[key] ?: return false
        return now >= expiresAt
    }

    private fun dropStaleEntriesLocked(now: Long) {
        if (freshUntil.isEmpty()) return
        val stale = ArrayList<K>()
        // Uses the same boundary as hasGoneStaleLocked. Keys are collected first because
        // forgetLocked removes from freshUntil, which would break this iteration.
        for ((key, expiresAt) in freshUntil) if (expiresAt <= now) stale.add(key)
        for (key in stale) forgetLocked(key, countAsExpiry = true)
    }

    private fun forgetLocked(key: K, countAsExpiry: Boolean) {
        // A key missing from entries returns early and leaves freshUntil untouched.
        val removed = entries.remove(key) ?: return
        bytes -= sizeOf(key, removed).coerceAtLeast(1L)
        freshUntil.remove(key)
        if (countAsExpiry) expiredEntries += 1L
    }

    private fun freshnessFor(value: V): Long? = when (value) {
        is CallerEntity,
        is ContactLookupHelper.ResolvedCaller,
        -> CALLER_IDENTITY_TTL_MILLIS

        else -> null
    }

    /**
     * Insert/replace; a stable key updates in place (LinkedHashMap semantics). With [trimNow] false,
     * callers ([putAll]) are responsible for one trim after the batch so inserts stay O(n).
     */
    private fun putLocked(
        key: K,
        value: V,
        expiresInMillis: Long?,
        trimNow: Boolean,
    ): V? {
        val entryBytes = sizeOf(key, value).coerceAtLeast(1L)
        val previous = entries[key]
        // A pair larger than the whole budget is rejected, leaving any existing entry and its
        // deadline in place; for example, 150 bytes against a budget of 100 changes nothing.
        if (entryBytes > maxBytes) return previous // never store something bigger than the budget
        entries[key] = value
        // On replacement, the tally moves by the new size minus the old one: 200 with old 30 and
        // new 50 becomes 220.
        previous?.let { bytes -= sizeOf(key, it).coerceAtLeast(1L) }
        bytes += entryBytes
        val ttl = expiresInMillis ?: freshnessFor(value)
        // An explicit expiresInMillis wins over the type default. A TTL of zero or below clears
        // any old deadline, so the entry then lives until it is trimmed.
        if (ttl != null && ttl > 0L) freshUntil[key] = now() + ttl else freshUntil.remove(key)
        if (trimNow) trimToBudgetLocked()
        return previous
    }

    private fun trimToBudgetLocked() {
        // Under budget, nothing is scanned, not even expired entries.
        if (bytes <= maxBytes) return
        // Expired entries are removed before any live one and counted as expiries, not evictions.
        dropStaleEntriesLocked(now())
        if (bytes <= maxBytes) return
        val iterator = entries.iterator()
        // With a budget of 100 and entries A, B and C at 40 bytes each (120 total), only A is
        // removed, leaving 80.
        while (bytes > maxBytes && iterator.hasNext()) {
            val (key, value) = iterator.next()
            iterator.remove()
            bytes -= sizeOf(key, value).coerceAtLeast(1L)
            freshUntil.remove(key)
            evictions += 1L
        }
    }

    /**
     * The finally block releases the lock even if block, sizeOf or a predicate throws.
     */
    private inline fun <T> readLocked(block: () -> T): T {
        readLock.lock()
        return try {
            block()
        } finally {
            readLock.unlock()
        }
    }

    private inline fun <T> writeLocked(block: () -> T): T {
        writeLock.lock()
        return try {
            block()
        } finally {
            writeLock.unlock()
        }
    }
}
