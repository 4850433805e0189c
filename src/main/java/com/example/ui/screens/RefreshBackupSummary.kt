/*
 * Reloads the backup summary from LocalProfileBackupManager and stores it in a Compose state, so
 * composables reading that state recompose.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BackupSummary
import com.example.util.LocalProfileBackupManager

fun refreshBackupSummary(
    context: Context,
    backupSummary: MutableState<BackupSummary>
) {
    val summary = LocalProfileBackupManager.getBackupSummary(context)
    // The summary is read synchronously on the caller's thread before the state is assigned.
    backupSummary.value = summary ?: return
}
