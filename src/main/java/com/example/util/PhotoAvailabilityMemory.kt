/*
 * Keeps person keys in two bounded sets and moves each recorded key out of the opposite set, so
 * after recording a key sits in only one of them. Blank keys are ignored and always read as
 * unknown.
 */
package com.example.util

/**
 * Remembers, per person, whether a caller's photo is already known to be present
 * or absent.
 */
class PhotoAvailabilityMemory {

    /**
     * Each set is created with a bound of 512 keys.
     */
    private val present = BoundedPeopleSet(512)
    private val absent = BoundedPeopleSet(512)

    fun isKnownPresent(key: String): Boolean = key.isNotBlank() && present.contains(key)

    fun isKnownAbsent(key: String): Boolean = key.isNotBlank() && absent.contains(key)

    fun recordPresent(key: String) {
        if (key.isBlank()) return
        present.add(key)
        absent.remove(key)
    }

    fun recordAbsent(key: String) {
        if (key.isBlank()) return
        absent.add(key)
        present.remove(key)
    }

    /** Drops what we remembered about a key, so the next answer has to be asked for again. */
    fun forget(key: String) {
        present.remove(key)
        absent.remove(key)
    }

    fun clear() {
        present.clear()
        absent.clear()
    }
}
