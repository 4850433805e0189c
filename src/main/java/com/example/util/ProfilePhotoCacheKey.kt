/*
 * Builds photo cache keys. forPerson names the person, preferring the national number over digits
 * taken from the phone text, and forLook adds a suffix per look so console and plain photos never
 * share an entry.
 */
package com.example.util

/**
 * The disk-cache identity for a profile photo.
 */
object ProfilePhotoCacheKey {

    // Suffixes that keep the console look and the plain look under separate keys.
    const val CONSOLE_MARK = "|console"
    const val PLAIN_MARK = "|plain"

    /**
     * The identity of the person: the trimmed [nationalNumber] when it is not blank, otherwise the
     * written digits of [phone].
     */
    fun forPerson(phone: String, nationalNumber: String): String {
        val written = nationalNumber.trim()
        if (written.isNotBlank()) return written
        return writtenDigits(phone)
    }

    /** The identity of one look of that person, as held in memory and on disk. */
    fun forLook(personKey: String, console: Boolean): String =
        personKey + if (console) CONSOLE_MARK else PLAIN_MARK

    /** The digits written in [phone], with any leading international "00" pairs dropped. */
    fun writtenDigits(phone: String): String {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return ""
        val digits = StringBuilder()
        for (ch in trimmed) if (ch.isDigit()) digits.append(ch)
        var value = digits.toString()
        // "0091 98765 43210" collects to "00919876543210" and is returned as "919876543210".
        while (value.startsWith("00")) value = value.substring(2)
        return value
    }
}
