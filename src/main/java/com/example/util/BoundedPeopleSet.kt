/*
 * Keeps a bounded, insertion-ordered set of strings under a single lock and evicts the oldest
 * entry whenever an add pushes the size past limit. Re-adding an existing string keeps its first
 * position, so the order reflects first insertion, not last use.
 */
package com.example.util

import java.util.LinkedHashSet

/**
 * A set of people held under a hard ceiling of [limit] entries.
 *
 * Once the ceiling is passed, the oldest entry leaves to make room for
 * the newest one.
 *
 * Adding a person who is already in the set changes nothing — the set
 * holds at the same size and the person keeps their earlier place in
 * line.
 *
 * Safe to call from any thread; every call is guarded by the same lock,
 * and the set is never walked outside it.
 */
class BoundedPeopleSet(private val limit: Int) {

    /**
     * A capacity of twice the limit stays under the default 0.75 load factor when the set is full,
     * so it never rehashes; a limit of zero or less falls back to 16.
     */
    private val people =
        LinkedHashSet<String>(if (limit > 0) limit * 2 else 16)

    fun contains(person: String): Boolean =
        synchronized(people) { person in people }

    /** Adds [person], letting the oldest entry out if that leaves the set over [limit]. */
    fun add(person: String) = synchronized(people) {
        // A duplicate makes add return false and leaves the size unchanged, so the loop below does
        // not run.
        people.add(person)
        // Example: with limit 2 holding a and b, adding c raises the size to 3 and removes a,
        // leaving b and c. With a limit of 0 or less, this loop removes every entry.
        while (people.size > limit) {
            // [LinkedHashSet] walks in insertion order, so the first
            // entry is the oldest one.
            val oldest = people.firstOrNull() ?: break
            people.remove(oldest)
        }
    }

    fun remove(person: String) {
        synchronized(people) { people.remove(person) }
    }

    fun clear() = synchronized(people) { people.clear() }

    val size: Int
        get() = synchronized(people) { people.size }

    private companion object {
        const val BOOK_SIZE_LIMIT = 16
    }
}
