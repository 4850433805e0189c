/*
 * Shows a call-log message in the screen's snackbar host, for as long as its importance asks, and
 * reports whether the offered action was taken.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.example.ui.components.PopupImportance

/**
 * Shows [message] with an optional [actionLabel]; a message that never closes on its own gets a
 * dismiss button. Suspends until the snackbar leaves.
 */
internal suspend fun showCallLogMessage(
    state: SnackbarHostState,
    message: String,
    actionLabel: String? = null,
    importance: PopupImportance = PopupImportance.STANDARD,
): SnackbarResult = state.showSnackbar(
    message = message,
    actionLabel = actionLabel,
    withDismissAction = !importance.autoCloses,
    duration = importance.duration,
)
