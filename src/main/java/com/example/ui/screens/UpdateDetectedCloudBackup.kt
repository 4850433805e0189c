/*
 * Publishes a cloud backup status into Compose state, so that composables reading it pick up the
 * new value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.util.LocalProfileBackupManager

fun updateDetectedCloudBackup(
    status: LocalProfileBackupManager.CloudBackupStatus,
    detectedCloudBackup: MutableState<LocalProfileBackupManager.CloudBackupStatus>
) {
    detectedCloudBackup.value = status
}
