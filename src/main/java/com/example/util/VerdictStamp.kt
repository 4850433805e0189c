/*
 * Packs a directory version and an arrival time into one "version|millis" string and reads them
 * back. of writes that format and the readers split on the same separator, so both sides must keep
 * it.
 */
package com.example.util

object VerdictStamp {

    private const val SEPARATOR = "|"

    /** Build the stamp "version|arrivedAtMillis". Pure. */
    fun of(directoryVersion: String?, arrivedAtMillis: Long): String =
        listOf(directoryVersion?.trim().orEmpty(), arrivedAtMillis.coerceAtLeast(0).toString())
            .joinToString(SEPARATOR)

    /** True when this row carries a directory verdict at all. Pure. */
    fun isDirectoryAnswer(stamp: String?): Boolean = !stamp.isNullOrBlank()

    /** The directory version that answered, or null when the stamp carries none. Pure. */
    fun directoryVersionOf(stamp: String?): String? =
        partsOf(stamp).getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }

    /** When the answering snapshot arrived; 0 if the stamp carries no valid time. Pure. */
    fun arrivedAtOf(stamp: String?): Long =
        partsOf(stamp).getOrNull(1)?.trim()?.toLongOrNull() ?: 0L

    /**
     * A null or blank stamp gives no parts, so directoryVersionOf returns null and arrivedAtOf
     * returns 0. of(null, -5) builds "|0", whose blank version part also reads back as null.
     */
    private fun partsOf(stamp: String?): List<String> {
        val clean = stamp?.trim().orEmpty()
        return if (clean.isEmpty()) emptyList() else clean.split(SEPARATOR)
    }
}
