/*
 * Builds and shows a dismissible snackbar message with the number of sent places.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.example.ui.components.PopupImportance

// Dismissible confirmation of how many places were sent.
suspend fun showPlacesSent(state: SnackbarHostState, count: Int) {
    // Only exactly 1 uses the singular; 0 gives "0 places sent." and 3 gives "3 places sent."
    val s = if (count == 1) "1 place sent." else "$count places sent."
    showCallLogMessage(state, s, importance = PopupImportance.DISMISSIBLE)
}
