package com.example.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * The one entry point every transient message should flow through.
 */
object PopupPolicy {

    /**
     * Show a popup with the given importance.
     *
     * Uses [SnackbarHostState.showSnackbar] directly so the call site can SUSPEND
     * until the popup leaves.
     *
     * - [PopupImportance.CRITICAL] → `Indefinite`, with a dismiss action. Stays until tapped away.
     * - [PopupImportance.STANDARD] → `Long` (default).
     * - [PopupImportance.DISMISSIBLE] → `Short`.
     */
    suspend fun SnackbarHostState.showPopup(
        message: String,
        importance: PopupImportance = DEFAULT_IMPORTANCE,
    ): SnackbarResult = showSnackbar(
        message = message,
        duration = importance.duration,
        withDismissAction = importance == PopupImportance.CRITICAL,
    )

    /** The default importance level when a caller does not specify one. */
    val DEFAULT_IMPORTANCE: PopupImportance = PopupImportance.STANDARD
}
