package com.example.util

/**
 * The pure rule behind showing a just-saved note immediately: a local overlay of notes that wins
 * over what a page carries until it is forgotten.
 */
object CallLogNoteOverlay {

    /** Remember that [key]'s note is now [note]. A blank key leaves the map unchanged. */
    fun remember(
        notes: Map<String, String>,
        key: String,
        note: String,
    ): Map<String, String> =
        if (key.isBlank()) notes else notes + (key to note)

    /** Drop the overlay entry for [key]. */
    fun forget(notes: Map<String, String>, key: String): Map<String, String> =
        notes - key

    /** The note [key] should show, or null to show whatever the page carries. */
    fun noteFor(notes: Map<String, String>, key: String): String? =
        notes[key]
}
