/*
 * Remembers per-key photo decode progress in a bounded LruCache so the same decode is not
 * repeated. Callers check needsDecode, mark the key waiting before decoding and mark it as having
 * a picture afterwards. forget, clear or eviction returns a key to NONE.
 */
package com.example.util

import android.util.LruCache

/**
 * Bounded negative cache for contact-photo attempts that have already been decoded.
 *
 * LruCache automatically removes the least-recently-used key after [MAX_REMEMBERED_STATES]
 * unique entries, so photo-less contacts cannot grow this map without limit.  Waiting entries
 * are ordinary LRU entries too.
 */
class ContactPhotoCacheState {
    enum class State {
        NONE,
        WAITING,
        HAS_PICTURE,
    }

    private val states = LruCache<String, State>(MAX_REMEMBERED_STATES)

    /**
     * Keys never stored or already evicted read as NONE, so they become decodable again; a hit
     * also refreshes the key's recency.
     */
    fun stateOf(key: String): State = states.get(key) ?: State.NONE

    fun needsDecode(key: String): Boolean = stateOf(key) == State.NONE

    fun markWaiting(key: String) {
        states.put(key, State.WAITING)
    }

    fun markHasPicture(key: String) {
        states.put(key, State.HAS_PICTURE)
    }

    fun forget(key: String) {
        states.remove(key)
    }

    fun clear() = states.evictAll()

    private companion object {
        /**
         * Distinct contact/photo-variant decisions remembered at once.  Worst case is 512
         * short keys plus enum state, so memory stays negligible.
         */
        const val MAX_REMEMBERED_STATES = 512
    }
}
