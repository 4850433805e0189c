package com.example.ui

/// The state of the app's cloud backup, as the backup screen shows it.
enum class BackupState { IDLE, SYNCING, SUCCESS, ERROR }
