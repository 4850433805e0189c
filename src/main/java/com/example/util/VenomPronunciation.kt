/*
 * How the voice assistant reads text aloud: markdown marks, list bullets and emoji are not read,
 * links are said as "a link", an ampersand is said as the word in English, and runs of whitespace
 * become one space. personName prepares a caller's name the same way and gives null when nothing
 * sayable is left.
 */
package com.example.util

import java.util.Locale

object VenomPronunciation {
    private val markup = Regex("[*#_`~>\\[\\]\u2022]")
    private val symbols = Regex("\\p{So}")
    private val links = Regex("(?i)\\bhttps?://\\S+")
    private val blanks = Regex("\\s+")

    fun speakable(text: String, locale: Locale = Locale.getDefault()): String {
        var spoken = text.replace(links, " a link ")
            .replace(markup, "")
            .replace(symbols, "")
        if (locale.language == Locale.ENGLISH.language) spoken = spoken.replace("&", " and ")
        return spoken.replace(blanks, " ").trim()
    }

    fun personName(name: String?): String? =
        name?.let { speakable(it) }?.takeIf { it.isNotBlank() }
}
