/*
 * Shows a snackbar after a call log entry is removed, and gives the entry back through the restore
 * callback if Undo is chosen.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.example.data.model.CallLogEntity
import com.example.ui.components.PopupImportance

// Confirms the removal of a call log entry and offers an Undo action that
// restores it.
suspend fun showRemovedFromWhoCaller(state: SnackbarHostState, onRestoreCallLog: ((CallLogEntity) -> Unit)?, log: CallLogEntity) {
    val result = showCallLogMessage(state, "Removed from WhoCaller.", actionLabel = "Undo", importance = PopupImportance.STANDARD)
    // Restores only when Undo was tapped; a dismissal or a null callback leaves the entry removed.
    if (result == SnackbarResult.ActionPerformed) onRestoreCallLog?.invoke(log)
}
