/*
 * Keeps per-phone state between broadcasts and produces an ordered list of phones to show. onHeard
 * passes each raw reading to FindMyPhoneSignal.smoothRssi together with that phone's previous
 * smoothed value and stores the result in a NearbyPhone entry. It then drops the longest-unheard
 * phones beyond the limit and increments version. snapshot copies the entries under the same lock
 * and decides freshness at the time the caller passes in. Both maps are keyed by address and must
 * keep the same keys, so eviction removes from both.
 */
package com.example.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Everything Find My Phone knows about the phones it is hearing right now — one entry per phone,
 * updated each time that phone broadcasts.
 *
 * The reading itself is done by [FindMyPhoneSignal]: this class only keeps a little state
 * between broadcasts — the smoothed signal-strength reading for each phone (so one jumpy
 * reading does not make a phone look closer or farther away), the last time each phone was
 * heard, and a version number that ticks over on every change so observers know when to redraw.
 *
 * Thread-safe: all state is guarded by a single lock.
 */
class NearbyPhoneTracker {

    private val lock = Any()
    /**
     * The last smoothed strength per address, fed back into the next smoothRssi call for that
     * phone.
     */
    private val smoothed = HashMap<String, Int>()
    private val heard = LinkedHashMap<String, NearbyPhone>()

    private val versionFlow = MutableStateFlow(0L)
    val version: StateFlow<Long> = versionFlow.asStateFlow()

    /** Records a broadcast from a phone, smoothing its reading in with the ones before it. */
    fun onHeard(signal: NearbyPhoneSignal) {
        synchronized(lock) {
            // Null on a phone's first broadcast, or after it was evicted, so its smoothing starts
            // over.
            val previous = smoothed[signal.address]
            val smoothedStrength = FindMyPhoneSignal.smoothRssi(previous, signal.rawSignalStrength)
            smoothed[signal.address] = smoothedStrength
            // Never let a broadcast without a name blank out a name already known for this phone.
            val name = signal.name?.trim()?.ifEmpty { null } ?: heard[signal.address]?.name
            heard[signal.address] = NearbyPhone(
                address = signal.address,
                name = name,
                signalStrength = smoothedStrength,
                lastHeardAtMillis = signal.heardAtMillis,
                isFresh = true
            )
            // Runs after the insert, so a 61st phone makes overflow 1.
            forgetOldestLocked()
        }
        // Incremented outside the lock; update applies the increment atomically, so concurrent
        // calls each add one.
        versionFlow.update { it + 1 }
    }

    /**
     * The phones to show right now, as of [nowMillis]: every phone heard recently, the strongest
     * signal first, followed by phones whose reading is no longer fresh, most recently heard first.
     */
    fun snapshot(nowMillis: Long): List<NearbyPhone> {
        // The stored isFresh is always true, so it is recomputed against nowMillis on each copy;
        // sorting then runs on these copies outside the lock.
        val classified = synchronized(lock) {
            heard.values.map { phone ->
                phone.copy(
                    isFresh = FindMyPhoneSignal.isReadingFresh(phone.lastHeardAtMillis, nowMillis)
                )
            }
        }
        val (fresh, stale) = classified.partition { it.isFresh }
        return fresh.sortedByDescending { it.signalStrength } +
            stale.sortedByDescending { it.lastHeardAtMillis }
    }

    /**
     * Bounds how many phones we remember by dropping the ones heard longest ago,
     * so many nearby devices cannot grow these maps without limit.
     */
    private fun forgetOldestLocked() {
        // With 63 entries, overflow is 3: the three entries with the smallest lastHeardAtMillis
        // are removed. If timestamps arrive out of order, that can include the phone just added.
        val overflow = heard.size - MAX_TRACKED_PHONES
        if (overflow <= 0) return
        heard.values
            .sortedBy { it.lastHeardAtMillis }
            .take(overflow)
            .forEach { evicted ->
                heard.remove(evicted.address)
                smoothed.remove(evicted.address)
            }
    }

    private companion object {
        /** Upper limit on the number of phones whose state is kept at once. */
        const val MAX_TRACKED_PHONES = 60
    }
}
