/*
 * Maps each message importance level to how long a popup stays up, both as a Compose snackbar
 * duration for rendering and as a lifetime in milliseconds. CRITICAL is the only level that never
 * closes by itself.
 */
package com.example.ui.components

import androidx.compose.material3.SnackbarDuration

/**
 * The three importance levels a message can carry. Pure data.
 */
enum class PopupImportance {
    /** Must NOT auto-close; stays until the user dismisses it. */
    CRITICAL,

    /** Default — sensible time on screen, long enough to notice and act. */
    STANDARD,

    /** Low-stakes and short-lived — auto-dismiss quickly. */
    DISMISSIBLE;

    /** True when the popup should leave on its own after its lifetime elapses. */
    val autoCloses: Boolean
        get() = this != CRITICAL

    /** Render duration for the level. */
    val duration: SnackbarDuration
        get() = when (this) {
            // Indefinite agrees with autoCloses being false, so only the user removes a CRITICAL
            // popup.
            CRITICAL -> SnackbarDuration.Indefinite
            STANDARD -> SnackbarDuration.Long
            DISMISSIBLE -> SnackbarDuration.Short
        }

    /**
     * The on-screen lifetime, in milliseconds, for a level.
     *
     * - [CRITICAL] returns null: it stays until tapped away.
     * - [STANDARD] 3500 ms; [DISMISSIBLE] 1200 ms.
     */
    val lifetimeMillis: Long?
        get() = when (this) {
            // Null means no timer, so callers must check for null before scheduling a close.
            CRITICAL -> null
            // STANDARD stays about three times as long as DISMISSIBLE: 3500 ms against 1200 ms.
            STANDARD -> 3500L
            DISMISSIBLE -> 1200L
        }
}
