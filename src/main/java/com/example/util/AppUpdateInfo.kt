package com.example.util

/**
 * Information about app updates from all sources.
 */
data class AppUpdateInfo(
    val currentVersionCode: Long,
    val currentVersionName: String,
    /** Latest released version */
    val latestVersionCode: Int,
    val latestVersionName: String,
    /** Google Play In-App Update (optional, 0 = not available) */
    val playStoreVersionCode: Int = 0,
    val playStoreVersionName: String = "",
    val downloadUrl: String,
    val releaseNotes: String,
    /** True if a newer version is available */
    val isUpdateAvailable: Boolean,
    /** True if Google Play In-App Update is available */
    val isPlayStoreUpdateAvailable: Boolean = false,
    /** True if the update is marked as a force update. */
    val isForceUpdate: Boolean = false,
    /** Size of the release APK in bytes; 0 if unknown. */
    val apkSizeBytes: Long = 0,
    /** SHA-256 of the release APK; null if unknown. */
    val sha256Checksum: String? = null,
    /** Whether the latest published release is known. */
    val isPublishedReleaseKnown: Boolean = true
)
