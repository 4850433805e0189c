/*
 * Wraps one module's decoded document with its fetch time, and gives typed reads that look the key
 * up once and branch on the value's runtime type. A missing key, a JSON null or a string that will
 * not parse gives the caller's fallback. Collection reads give an empty result instead. The fetch
 * time is only carried here; staleness is judged by the cache.
 */
package com.example.util

/**
 * One module's slice of the learning-content document, plus when it was fetched.
 *
 * [fetchedAtMillis] is wall-clock time (ms). A non-positive value is always treated as
 * out of date by [LearningContentCache.isOutOfDate].
 *
 * The typed getters coerce rather than throw: a number, a boolean or a string holding
 * either is read as the type asked for, and anything else gives the fallback.
 */
data class LearningContent(
    val moduleId: String,
    val content: Map<String, Any?>,
    val fetchedAtMillis: Long
) {
    /** Whether this module has a value of its own, even if that value is blank. */
    fun has(key: String): Boolean = content.containsKey(key)

    /**
     * Numbers and booleans come back as their text, so 3 gives "3" and true gives "true". A map, a
     * list or a stored null gives the fallback, even though has() is true for that key.
     */
    fun string(key: String, fallback: String = ""): String =
        when (val v = content[key]) {
            is String -> v
            is Number -> v.toString()
            is Boolean -> v.toString()
            else -> fallback
        }

    /**
     * Number.toInt truncates toward zero, so 2.9 gives 2. The string "2.9" fails toIntOrNull and
     * gives the fallback. Surrounding spaces are trimmed, so " 7 " gives 7.
     */
    fun int(key: String, fallback: Int = 0): Int =
        when (val v = content[key]) {
            is Number -> v.toInt()
            is Boolean -> if (v) 1 else 0
            is String -> v.trim().toIntOrNull() ?: fallback
            else -> fallback
        }

    /**
     * Same rules as int, with the range of Long.
     */
    fun long(key: String, fallback: Long = 0L): Long =
        when (val v = content[key]) {
            is Number -> v.toLong()
            is Boolean -> if (v) 1L else 0L
            is String -> v.trim().toLongOrNull() ?: fallback
            else -> fallback
        }

    /**
     * A string in exponent form parses, so "1e3" gives 1000.0.
     */
    fun double(key: String, fallback: Double = 0.0): Double =
        when (val v = content[key]) {
            is Number -> v.toDouble()
            is Boolean -> if (v) 1.0 else 0.0
            is String -> v.trim().toDoubleOrNull() ?: fallback
            else -> fallback
        }

    /**
     * Any non-zero number is true, so 0.5 gives true. Strings are trimmed and lowercased first, so
     * " Yes " gives true, and "maybe" gives the fallback.
     */
    fun boolean(key: String, fallback: Boolean = false): Boolean =
        when (val v = content[key]) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> when (v.trim().lowercase()) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> fallback
            }
            else -> fallback
        }

    /**
     * A JSON array. Anything else reads as empty, so a module iterating this can never
     * crash on a document whose shape drifted.
     */
    @Suppress("UNCHECKED_CAST")
    fun list(key: String): List<Any?> =
        (content[key] as? List<Any?>) ?: emptyList()

    /** The array's entries that are objects. */
    @Suppress("UNCHECKED_CAST")
    fun objects(key: String): List<Map<String, Any?>> =
        list(key).filterIsInstance<Map<String, Any?>>()

    /** The array's entries that are strings. */
    fun strings(key: String): List<String> =
        list(key).filterIsInstance<String>()

    /** A JSON object, or empty when the key holds anything else. */
    @Suppress("UNCHECKED_CAST")
    fun map(key: String): Map<String, Any?> =
        (content[key] as? Map<String, Any?>) ?: emptyMap()
}
