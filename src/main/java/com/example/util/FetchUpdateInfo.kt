/*
 * Builds the app's update status. It reads the installed version code and name and the published
 * release, then turns them into an AppUpdateInfo through UpdateGatePolicy. When no release is
 * published, it returns the no-update result at once and skips the policy.
 */
package com.example.util

import android.content.Context

suspend fun fetchUpdateInfo(context: Context): AppUpdateInfo {
    val currentCode = AppUpdateManager.getCurrentVersionCode(context)
    val currentName = AppUpdateManager.getCurrentVersionName(context)
    val pub = AppUpdateManager.readPublishedRelease()
        ?: return AppUpdateManager.noPublishedUpdate(currentCode, currentName)

    // configLoaded is passed as true because reaching this line means a published release was
    // read.
    val decision = UpdateGatePolicy.decide(
        configLoaded = true,
        currentVersionCode = currentCode,
        remoteVersionCode = pub.versionCode,
        forceUpdate = pub.forceUpdate,
        minSupportedVersion = pub.minSupportedVersion,
        remoteVersionName = pub.versionName,
        localVersionName = currentName
    )
    // The remote and latest fields both take the one published release. The policy's wall and
    // required flags become isMandatory and isHardBlock.
    return AppUpdateInfo(
        currentVersionCode = currentCode,
        currentVersionName = currentName,
        remoteVersionCode = pub.versionCode,
        remoteVersionName = pub.versionName,
        latestVersionCode = pub.versionCode,
        latestVersionName = pub.versionName,
        downloadUrl = pub.downloadUrl,
        releaseNotes = pub.releaseNotes,
        isUpdateAvailable = decision.isUpdateAvailable,
        isMandatory = decision.showsWall,
        isHardBlock = decision.isRequired,
        apkSizeBytes = pub.apkSizeBytes,
        sha256Checksum = pub.sha256Checksum,
        configLoaded = true
    )
}
