/*
 * Keeps entries in a concurrent map alongside a running byte total, and evicts the entries with
 * the smallest recency stamps once that total passes the budget. Reads only stamp the entry and
 * take no lock. Every write, removal and trim runs under one lock, so the byte total and the map
 * change together. put trims one coldest entry per scan, while putAll inserts the whole batch and
 * then trims once from a sorted snapshot of stamps.
 */
package com.example.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * A map bounded by a byte budget: every entry is charged its measured weight, and when the
 * budget is exceeded the least recently used entries are thrown out first.
 *
 * Every read and insert stamps the entry with a monotonically increasing recency counter.
 *
 * A single entry larger than the whole budget is refused outright.
 */
class RecencyBoundedCache<K : Any, V : Any>(
    private val maxBytes: Long,
    private val sizeOf: (K, V) -> Long
) {
    /** A cached value plus the measured weight it occupies and its recency stamp. */
    private class Entry<V>(val value: V, val weight: Long) {
        /**
         * Written by unlocked reads and read by trims, hence volatile. A larger value means more
         * recently touched.
         */
        @Volatile var usedAt: Long = 0L
    }

    private val entries = ConcurrentHashMap<K, Entry<V>>()
    /** Monotonic counter used as the recency stamp. */
    private val clock = AtomicLong(0)
    /**
     * Sum of the stored entries' weights, each weight already including ENTRY_RECORD_BYTES.
     */
    private val heldBytes = AtomicLong(0)
    /**
     * Grows only through trimming; remove and clear leave it unchanged.
     */
    private val evictions = AtomicLong(0)
    private val writerLock = ReentrantLock()

    val size: Int get() = entries.size
    val sizeInBytes: Long get() = heldBytes.get()
    val evictionCount: Long get() = evictions.get()
    val budgetBytes: Long get() = maxBytes

    /** Read, recording the touch that keeps a hot entry protected from eviction. */
    fun get(key: K?): V? {
        if (key == null) return null
        val entry = entries[key] ?: return null
        // The stamp is written without the lock, so a trim already running may still pick this
        // entry by its older stamp.
        entry.usedAt = clock.incrementAndGet()
        return entry.value
    }

    /** Same as [get]. */
    fun getOrNull(key: K?): V? = get(key)

    fun set(key: K?, value: V?) {
        put(key, value)
    }

    /**
     * Insert. Returns the value replaced under [key], if any.
     *
     * The weight is measured on insertion and charged to the budget, so [sizeInBytes] stays an
     * honest account of what the cache holds. An entry that could not fit within the budget on
     * its own is never stored.
     */
    fun put(key: K?, value: V?): V? {
        if (key == null || value == null) return null
        val weight = weightOf(key, value)
        // A refused value returns null and leaves any entry already under the key in place.
        if (weight > maxBytes) return null
        return writeLocked {
            val entry = Entry(value, weight)
            entry.usedAt = clock.incrementAndGet()
            val previous = entries.put(key, entry)
            // The old weight is released before the new one is charged, so replacing a value
            // measured at 50 with one measured at 20 lowers the total by 30.
            if (previous != null) heldBytes.addAndGet(-previous.weight)
            heldBytes.addAndGet(weight)
            // The new entry carries the newest stamp and fits the budget alone, so older entries
            // are thrown out first.
            trimToBudget()
            previous?.value
        }
    }

    /**
     * Insert a batch, then trim to the budget once, oldest first. Entries too large for the
     * whole budget are skipped.
     */
    fun putAll(items: Map<K, V>) {
        if (items.isEmpty()) return
        writeLocked {
            items.forEach { (key, value) ->
                val weight = weightOf(key, value)
                if (weight > maxBytes) return@forEach
                val entry = Entry(value, weight)
                entry.usedAt = clock.incrementAndGet()
                val previous = entries.put(key, entry)
                if (previous != null) heldBytes.addAndGet(-previous.weight)
                heldBytes.addAndGet(weight)
            }
            // Batch entries are stamped in map order, so after the older entries go, the batch's
            // earliest items are thrown out first.
            trimToBudgetInOnePass()
        }
    }

    fun remove(key: K?): V? {
        if (key == null) return null
        return writeLocked {
            entries.remove(key)?.let { heldBytes.addAndGet(-it.weight); it.value }
        }
    }

    fun containsKey(key: K?): Boolean = key != null && entries.containsKey(key)

    fun clear() {
        writeLocked {
            entries.clear()
            heldBytes.set(0)
        }
    }

    /** Same as [clear]. */
    fun evictAll() = clear()

    /** A point-in-time copy of the contents. */
    fun snapshot(): Map<K, V> =
        LinkedHashMap<K, V>(entries.size.coerceAtLeast(16)).apply {
            // Iteration is weakly consistent, so writes during the copy may or may not appear.
            // Reading values here leaves their stamps unchanged.
            this@RecencyBoundedCache.entries.forEach { (key, entry) -> put(key, entry.value) }
        }

    val keys: Set<K> get() = entries.keys.toSet()

    val values: Collection<V> get() = entries.values.map { it.value }

    fun filterValues(predicate: (V) -> Boolean): List<V> =
        entries.values.mapNotNull { entry -> entry.value.takeIf(predicate) }

    /** Measure [value] and charge it: its own weight, plus the fixed per-entry record cost. */
    private fun weightOf(key: K, value: V): Long {
        // A size of zero or less is charged as 1, so the smallest weight is 4. With maxBytes 10, a
        // value measured at 8 costs 11 and is refused.
        val content = sizeOf(key, value).coerceAtLeast(1)
        return content + ENTRY_RECORD_BYTES
    }

    private fun trimToBudget() {
        // Each round scans the whole map to find one entry, and the loop also stops once the map
        // is empty.
        while (heldBytes.get() > maxBytes && throwOutTheLeastRecentlyUsed()) Unit
    }

    /**
     * Shrink to budget by taking every current entry's [recency][Entry.usedAt] once and removing
     * the oldest first.
     */
    private fun trimToBudgetInOnePass() {
        if (heldBytes.get() <= maxBytes) return
        var thrownOut = 0L
        entries.entries
            .map { Triple(it.key, it.value.usedAt, it.value) }
            .sortedBy { it.second }
            .forEach { (key, _, entry) ->
                if (heldBytes.get() <= maxBytes) return@forEach
                // This succeeds only while the key still maps to this exact entry, so an entry
                // replaced since the snapshot is skipped.
                if (entries.remove(key, entry)) {
                    heldBytes.addAndGet(-entry.weight)
                    thrownOut++
                }
            }
        if (thrownOut > 0) evictions.addAndGet(thrownOut)
    }

    /** Throw out the single least-recently-touched entry; false when there is nothing left. */
    private fun throwOutTheLeastRecentlyUsed(): Boolean {
        var coldestKey: K? = null
        var coldestUsed = Long.MAX_VALUE
        var coldestEntry: Entry<V>? = null
        // Starting from Long.MAX_VALUE, the strict comparison keeps the first of equal stamps in
        // iteration order.
        entries.forEach { (key, entry) ->
            val used = entry.usedAt
            if (used < coldestUsed) {
                coldestUsed = used
                coldestKey = key
                coldestEntry = entry
            }
        }
        val key = coldestKey ?: return false
        val entry = coldestEntry ?: return false

        // Only remove the key while it still maps to this entry.
        if (!entries.remove(key, entry)) return true
        heldBytes.addAndGet(-entry.weight)
        evictions.incrementAndGet()
        return true
    }

    /** Run [block] under the single-writer lock so trims never race a weight accounting update. */
    private inline fun <T> writeLocked(block: () -> T): T {
        writerLock.lock()
        try {
            return block()
        } finally {
            writerLock.unlock()
        }
    }

    private companion object {
        /** Fixed accounting charge per entry on top of the caller's [sizeOf] weight. */
        const val ENTRY_RECORD_BYTES = 3L
    }
}
