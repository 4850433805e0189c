/*
 * Holds one console result as immutable data, with importance defaulting to dismissible.
 */
package com.example.ui.components

/**
 * One console result ready to show.
 */
data class ConsoleNote(
    /** Identity of this one result. */
    val id: Long,
    /** What this result is about, as a text key. */
    val key: String,
    val title: String,
    val message: String,
    val kind: Kind,
    val importance: PopupImportance = PopupImportance.DISMISSIBLE,
) {
    enum class Kind { INFO, SUCCESS, WARNING, ERROR }
}
