/*
 * Builds text keys for console results. A non-blank action key wins, and a blank one falls back to
 * tidied message text. A separate key pairs that text with the kind.
 */
package com.example.ui.components

import kotlin.text.Regex

/**
 * Turns a result into a stable text key, so the console can tell the same thing
 * from something new.
 *
 * When a result has an action key, that key is used. Plain text is only a
 * fallback, for results that offer no action.
 */
object ConsoleNoteKey {

    /**
     * The stable identity of a result.
     */
    fun of(message: String, actionKey: String?): String =
        actionKey?.trim()?.takeIf { it.isNotEmpty() }?.let { "action:$it" }
            ?: "word:${textOf(message)}"

    /**
     * Just the words, tidied: trimmed, runs of whitespace made one space, and
     * lower case.
     */
    fun textOf(message: String): String =
        message.trim().replace(SPACES, " ").lowercase()

    /**
     * The identity of a result for the held-back bookkeeping: its text and its
     * kind.
     */
    fun heldBackKey(message: String, kind: ConsoleNote.Kind): String =
        "${textOf(message)}|${kind.name}"

    /**
     * Matches any run of whitespace, so "Saved\n  ok" and "saved ok" both give word:saved ok.
     */
    private val SPACES = Regex("\\s+")
}
