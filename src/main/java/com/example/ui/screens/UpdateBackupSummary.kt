/*
 * Replaces the held backup summary so that readers of that Compose state see the new summary.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.util.BackupSummary

fun updateBackupSummary(
    summary: BackupSummary,
    backupSummary: MutableState<BackupSummary>
) {
    backupSummary.value = summary
}
