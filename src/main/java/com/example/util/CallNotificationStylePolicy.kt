/*
 * Turns the console-mode flag into a Mood and, under console mode, uppercases the status line.
 */
package com.example.util

import java.util.Locale

/// Which voice a call notice is spoken in: plain, or console mode, which
/// turns the status line into an uppercase readout.
object CallNotificationStylePolicy {

    enum class Mood { PLAIN, CONSOLE }

    fun mood(isConsoleMode: Boolean): Mood = if (isConsoleMode) Mood.CONSOLE else Mood.PLAIN

    /// A status line like "Ongoing call" becomes "ONGOING CALL" under console mode,
    /// and stays as it is otherwise.
    fun statusLine(text: String, mood: Mood): String = when (mood) {
        // Locale.US keeps the case mapping the same whatever the device locale, for example for
        // the letter i under Turkish rules.
        Mood.CONSOLE -> text.uppercase(Locale.US)
        Mood.PLAIN -> text
    }
}
