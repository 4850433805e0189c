package com.example.util

/**
 * What a restore re-established, as per-bucket counts plus the source profile
 * name. The first four counts are required; the remaining buckets default to 0.
 */
data class RestoreSummary(
    val profileName: String,
    val favoritesRestored: Int,
    val customTagsRestored: Int,
    val blockedRestored: Int,
    val businessContactsRestored: Int,
    val contactsRestored: Int = 0,
    val callLogsRestored: Int = 0,
    val staffDevicesRestored: Int = 0,
    val familyWardsRestored: Int = 0,
    val businessEnquiriesRestored: Int = 0,
    val networkingContactsRestored: Int = 0
)
