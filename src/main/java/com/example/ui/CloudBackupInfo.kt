package com.example.ui

/// What the cloud backup screen shows about the person's cloud backup.
data class CloudBackupInfo(
    val state: BackupState = BackupState.IDLE,
    val lastBackupTimestamp: Long = 0L,
    val count: Int = 0,
    val errorMessage: String? = null
)
