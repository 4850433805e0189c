package com.example.util

/**
 * Snapshot of what's packed into the most recent legacy local backup.
 */
data class BackupSummary(
    val timestamp: Long,                // Time of backup
    val formattedDate: String,          // Pre-formatted date/time string
    val profileName: String,
    val profilePhone: String,
    val favoritesCount: Int,
    val customTagsCount: Int,
    val blockedCount: Int,
    val businessContactsCount: Int,
    val filePath: String,                // File path of the backup
    // Extended collections, zero when not present.
    val contactsCount: Int = 0,
    val callLogsCount: Int = 0,
    val staffDevicesCount: Int = 0,
    val familyWardsCount: Int = 0,
    val businessEnquiriesCount: Int = 0,
    val networkingContactsCount: Int = 0
)
