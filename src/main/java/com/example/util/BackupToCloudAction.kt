/*
 * Runs one cloud backup pass. It first checks the person's backup consent and narrows it to the
 * scope this action was given, then writes the local backup through LocalProfileBackupManager. It
 * reads that backup file back, filters it to the agreed parts and posts it as JSON to the cloud
 * API. A fingerprint and timestamp kept in encrypted preferences make the upload differential:
 * unchanged content within twelve hours is skipped unless force is set. The local backup's summary
 * is what a successful call returns, and the cloud step only decides whether that success stands.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import java.util.concurrent.TimeUnit
import kotlin.Result
import kotlin.collections.listOf
import kotlin.text.take
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Body of the cloud backup: creates the local backup and then uploads the parts
 * of it the person agreed to share to the cloud.
 */
internal class BackupToCloudAction(
        private val context: Context,
        private val allowedScope: ContactsBackupConsentScope,
        private val db: WhoCallerDatabase,
        private val userPrefs: UserPreferencesRepository,
        private val force: Boolean,
    ) {

    /**
     * Uploads tags, contact favorites, and profile preferences to cloud.
     *
     * Honours the people consent contract too: only what the person allowed
     * (tags / favorites / profile) is ever sent. Without any consent nothing
     * is done at all; otherwise the local backup is created first and, should
     * that fail, the cloud upload is skipped and the failure is returned.
     */
    suspend operator fun invoke(): Result<BackupSummary> = withContext(Dispatchers.IO) {
        // A null scope means no consent has been recorded; returning here means not even the local
        // backup is written in that case.
        val agreedScope = LocalProfileBackupManager.grantedBackupScope(context)
        if (agreedScope == null) {
            SafeLog.w("LocalProfileBackup", "Backup kept in this phone's Drive only: the person has not agreed to share it yet")
            return@withContext Result.failure(
                BackupConsentRequiredException(
                    "Your backup is safe on this phone. Agree to share it and it will travel to your account too.",
                ),
            )
        }
        // A null result from narrowBackupScope is handled exactly like missing consent, so again
        // no local backup is made.
        val scope = narrowBackupScope(agreedScope, allowedScope)
        if (scope == null) {
            SafeLog.w("LocalProfileBackup", "Nothing is set to travel right now, so no cloud backup was made")
            return@withContext Result.failure(
                BackupConsentRequiredException(
                    "Nothing is set to travel right now, so no cloud backup was made.",
                ),
            )
        }
        // A failed local backup is returned unchanged, so no upload is attempted after it.
        val localResult = LocalProfileBackupManager.createLocalBackup(context, db, userPrefs)
        if (localResult.isFailure) return@withContext localResult
        val summary = localResult.getOrThrow()

        // 2. Check premium entitlement status
        val isPremium = LocalProfileBackupManager.isCloudTagsFavoritesPremiumActive(context, userPrefs)
        if (!isPremium) {
            // Without premium the cloud sync still runs; it is only logged.
            SafeLog.d("LocalProfileBackup", "Syncing tags, favorites & profile to cloud (Continuous cloud sync active)")
        }

        // 3. Perform automatic background cloud sync (Tags, Favorites & Profile Preferences)
        var cloudSyncSuccessful = false
        // Set only once a non-blank backup string exists; a missing or empty backup file leaves it
        // false, so the call still succeeds with the local summary.
        var cloudUploadAttempted = false
        // Any exception from reading, parsing or preparing the upload lands in the outer catch. If
        // it happens after cloudUploadAttempted is set, the final result becomes a failure;
        // otherwise it is a success.
        try {
            val backupFile = LocalProfileBackupManager.getPrimaryBackupFile(context)
            var backupJsonString = ""
            if (backupFile.exists()) {
                backupJsonString = LocalProfileBackupManager.readBackupJsonString(context, backupFile)
            }

            if (backupJsonString.isNotBlank()) {
                cloudUploadAttempted = true
                // Strip out everything the person did not consent to share —
                // the cloud copy must hold exactly what they agreed to.
                val backupJson = LocalProfileBackupManager.keepOnlyAgreedParts(
                    JSONObject(backupJsonString),
                    scope,
                )
                // Serialised once here and parsed again into the payload below, so the upload
                // carries the filtered object as it stood at this point.
                val backupSnapshotToUpload = backupJson.toString()
                val currentHash = LocalProfileBackupManager.backupContentFingerprint(backupJson)

                val syncPrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_cloud_backup_sync")
                // An empty stored hash means no upload has been acknowledged yet; it also makes
                // isIncremental false below.
                val lastSyncedHash = syncPrefs.getString("last_uploaded_backup_hash", "") ?: ""
                val lastSyncedTime = syncPrefs.getLong("last_uploaded_backup_time", 0L)
                val now = System.currentTimeMillis()
                
                // Differential check: compare payload hash and time window
                val isNotEmpty = currentHash.isNotBlank()
                val hashChanged = currentHash != lastSyncedHash
                val timeElapsed = now - lastSyncedTime
                // Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000. While
                // lastSyncedTime is still 0, the elapsed time equals the current epoch time, so
                // this check passes.
                val intervalPassed = timeElapsed >= 12L * 60L * 60L * 1000L

                // Uploads when forced, when the fingerprint is blank and cannot be compared, when
                // the content changed, or when twelve hours have passed. Example: same hash, last
                // upload 5 hours ago, force false, so the upload is skipped and counted as
                // success.
                if (force || !isNotEmpty || hashChanged || intervalPassed) {
                    var uploaded = false
                    val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
                    val activeUser = SessionAuthManager.currentUser.value
                    // Session values win when non-blank; otherwise the first value of the stored
                    // profile flow is used, and an empty string when that is null too.
                    val userPhone = activeUser?.phoneNumber?.takeIf { it.isNotBlank() }
                        ?: userPrefs.userProfilePhone.firstOrNull() ?: ""
                    val userEmail = activeUser?.email?.takeIf { it.isNotBlank() }
                        ?: userPrefs.userProfileEmail.firstOrNull() ?: ""

                    // Marks the payload incremental whenever an earlier upload was recorded,
                    // although backupData always holds the whole filtered snapshot.
                    val isIncremental = lastSyncedHash.isNotBlank()
                    val payloadBody = JSONObject().apply {
                        put("deviceId", deviceId)
                        put("userPhone", userPhone)
                        put("userEmail", userEmail)
                        put("payloadHash", currentHash)
                        put("incrementalDelta", isIncremental)
                        put("backupData", JSONObject(backupSnapshotToUpload))
                    }

                    val baseUrl = AppConfig.getCloudApiUrl()
                    val action = "backup_profile_data"
                    val targetUrls = listOf("$baseUrl?action=$action")
                    // Builds on the pinned client's setup and adds a 15-second limit on the whole
                    // call.
                    val client = AppConfig.buildPinnedClient().newBuilder()
                        .callTimeout(15000, TimeUnit.MILLISECONDS)
                        .build()
                    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
                    val requestBodyJson = payloadBody.toString().toRequestBody(jsonMediaType)

                    // Tries each URL in order and stops after the first acknowledged upload; a URL
                    // that throws is logged and the next one is tried.
                    for (url in targetUrls) {
                        try {
                            val request = Request.Builder().url(url).post(requestBodyJson).build()
                            client.newCall(request).execute().use { response ->
                                if (response.isSuccessful) {
                                    val bodyStr = response.body?.string() ?: ""
                                    val json = runCatching { JSONObject(bodyStr) }.getOrNull()
                                    // An HTTP success alone is not enough: the body must parse as
                                    // JSON with success set to true, otherwise uploaded stays
                                    // false.
                                    if (json != null && json.optBoolean("success", false)) {
                                        SafeLog.i("LocalProfileBackup", "Cloud profile backup uploaded successfully to: $url (fingerprint: ${currentHash.take(8)})")
                                        // Hash and time are saved only after acknowledgement, so
                                        // the differential check always compares against the last
                                        // upload the server confirmed.
                                        if (currentHash.isNotBlank()) {
                                            syncPrefs.edit()
                                                .putString("last_uploaded_backup_hash", currentHash)
                                                .putLong("last_uploaded_backup_time", now)
                                                .apply()
                                        }
                                        uploaded = true
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            SafeLog.w("LocalProfileBackup", "Failed uploading profile backup to $url: ${e.message}")
                        }
                        if (uploaded) break
                    }
                    if (uploaded) {
                        cloudSyncSuccessful = true
                        // Charged only after an acknowledged upload; a skipped, unchanged backup
                        // is never charged.
                        LocalProfileBackupManager.chargeBackupUpload(context, "Cloud Profile Backup & Sync")
                    }
                } else {
                    SafeLog.i("LocalProfileBackup", "Nothing in the profile has changed since the last backup, so nothing was sent to the cloud.")
                    // A skipped upload counts as success, so the call returns the local summary.
                    cloudSyncSuccessful = true
                }
            }
        } catch (e: Exception) {
            SafeLog.w("LocalProfileBackup", "Cloud profile backup exception (local backup still preserved): ${e.message}")
        }

        // A non-empty backup that the server did not acknowledge counts as a failure.
        if (cloudUploadAttempted && !cloudSyncSuccessful) {
            // Reached when a backup was read but no URL acknowledged it, or an exception
            // interrupted the upload; the local backup written earlier is kept.
            Result.failure(IllegalStateException("Cloud backup was not acknowledged by the authoritative server"))
        } else {
            Result.success(summary)
        }
    }
}
