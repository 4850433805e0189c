/*
 * Restores a local profile backup into the database and preferences after checking that it belongs
 * to the same account. The phone and email come from the arguments, or else from the signed-in
 * user. A backup file is then chosen through four fallbacks in order: the given path, a
 * phone-number match among scanned backups, the primary backup file, and finally the first scanned
 * backup. The chosen file's stored phone and email are checked against the account before
 * applyBackupJson writes anything. Every outcome, including any thrown exception other than
 * cancellation, is returned as a Result rather than thrown.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository

suspend fun restoreLocalBackup(
    expectedPhone: String?,
    expectedEmail: String?,
    targetFilePath: String?,
    context: Context,
    database: WhoCallerDatabase,
    repository: UserPreferencesRepository,
    scope: LocalProfileBackupManager.RestoreScope,
    settings: LocalProfileBackupManager.HandsetSettings
): Result<RestoreSummary> {
    return try {
        val currentUser = SessionAuthManager.currentUser.value
        // An explicit argument wins unless it is blank, so expectedPhone "" falls back to the
        // current user's phone, and when both are blank phone is null.
        val phone = expectedPhone?.takeIf { it.isNotBlank() } ?: currentUser?.phoneNumber?.takeIf { it.isNotBlank() }
        val email = expectedEmail?.takeIf { it.isNotBlank() } ?: currentUser?.email?.takeIf { it.isNotBlank() }

        var targetFile: java.io.File? = null

        // 1. If a direct file path is provided and it points to an allowed, valid directory, verify & prioritize it
        if (!targetFilePath.isNullOrBlank()) {
            // canonicalFile resolves ".." segments and links before the prefix check, so a path
            // like ".../WhoCaller/../x" resolves outside the directory and is rejected.
            val file = java.io.File(targetFilePath).canonicalFile
            val filePathObj = file.toPath()
            val allowedDirs = listOf(
                LocalProfileBackupManager.getSecureBackupDir(context).canonicalFile.toPath(),
                java.io.File(context.filesDir, "WhoCaller").canonicalFile.toPath(),
                java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "WhoCaller").canonicalFile.toPath(),
                java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "WhoCaller").canonicalFile.toPath()
            )
            // Path.startsWith compares whole name elements, so a sibling directory such as
            // "WhoCallerX" does not count as inside "WhoCaller".
            val isAllowed = allowedDirs.any { filePathObj.startsWith(it) }
            if (isAllowed) {
                // An allowed path that is missing or empty is dropped without a warning, which
                // leaves the later steps to choose a file.
                if (file.exists() && file.length() > 0L) {
                    targetFile = file
                }
            } else {
                SafeLog.w("LocalProfileBackup", "Blocked potential path traversal in restore targetFilePath: $targetFilePath")
            }
        }

        // 2. If no targetFilePath, or if the targetFilePath is invalid, try to find backup file using phone number matching
        if (targetFile == null && !phone.isNullOrBlank()) {
            val backups = LocalProfileBackupManager.scanAllAvailableBackups(context)
            val normalizedPhone = PhoneNumberNormalizer.normalize(phone)
            // Takes the first backup whose normalized phone equals the requested one, so when
            // several match, the scan order decides.
            val match = backups.firstOrNull { 
                it.profilePhone.isNotBlank() && PhoneNumberNormalizer.normalize(it.profilePhone) == normalizedPhone 
            }
            if (match != null) {
                val f = java.io.File(match.filePath)
                if (f.exists() && f.length() > 0L) {
                    targetFile = f
                }
            }
        }

        // 3. Fallback to standard primary backup if phone matches (or if either the requested or the primary backup phone is blank)
        if (targetFile == null) {
            val primaryFile = LocalProfileBackupManager.getPrimaryBackupFile(context)
            if (primaryFile.exists() && primaryFile.length() > 0L) {
                // Verify phone matching if possible
                val jsonStr = LocalProfileBackupManager.readBackupJsonString(context, primaryFile)
                // Unparseable JSON gives null here, which makes primaryPhone blank and lets the
                // primary file be accepted; the parse below then fails inside the try.
                val jsonRoot = runCatching { org.json.JSONObject(jsonStr) }.getOrNull()
                val primaryPhone = jsonRoot?.optString("profilePhone", "") ?: ""
                if (phone.isNullOrBlank() || primaryPhone.isBlank() || PhoneNumberNormalizer.normalize(phone) == PhoneNumberNormalizer.normalize(primaryPhone)) {
                    targetFile = primaryFile
                }
            }
        }

        // 4. Fallback to the first scanned backup if no phone number is known
        if (targetFile == null && phone.isNullOrBlank()) {
            val backups = LocalProfileBackupManager.scanAllAvailableBackups(context)
            if (backups.isNotEmpty()) {
                // This step runs only when no phone is known, so the first scanned backup is taken
                // whatever account it holds, and only the email check below can reject it.
                val f = java.io.File(backups.first().filePath)
                if (f.exists() && f.length() > 0L) {
                    targetFile = f
                }
            }
        }

        val finalFile = targetFile
        // Each step already required an existing, non-empty file, so in practice this fails only
        // when no step chose one.
        if (finalFile == null || !finalFile.exists() || finalFile.length() == 0L) {
            return Result.failure(IllegalStateException("No matching local profile backup file found for this account."))
        }

        val jsonString = LocalProfileBackupManager.readBackupJsonString(context, finalFile)
        // Unlike the probe of the primary file, a parse failure here throws and is reported
        // through the catch below.
        val json = org.json.JSONObject(jsonString)

        val backedUpPhone = json.optString("profilePhone", "").trim()
        val backedUpEmail = json.optString("profileEmail", "").trim()

        // The check runs only when both sides are non-blank, so a backup with no stored phone
        // passes it.
        if (!phone.isNullOrBlank() && backedUpPhone.isNotBlank()) {
            val expectedNorm = PhoneNumberNormalizer.normalize(phone)
            val backedUpNorm = PhoneNumberNormalizer.normalize(backedUpPhone)
            if (expectedNorm != backedUpNorm) {
                SafeLog.w(
                    "LocalProfileBackup",
                    "Security tenant mismatch: the local backup belongs to another phone account (backup ${SafeLog.numberShape(backedUpNorm)} != requested ${SafeLog.numberShape(expectedNorm)}). Aborting restore."
                )
                return Result.failure(IllegalStateException("Local backup belongs to another phone account ($backedUpPhone)."))
            }
        }

        if (!email.isNullOrBlank() && backedUpEmail.isNotBlank()) {
            if (!email.equals(backedUpEmail, ignoreCase = true)) {
                SafeLog.w(
                    "LocalProfileBackup",
                    "Security tenant mismatch: the local backup belongs to another email account (backup ${SafeLog.fingerprint(backedUpEmail)} != requested ${SafeLog.fingerprint(email)}). Aborting restore."
                )
                return Result.failure(IllegalStateException("Local backup belongs to another email account ($backedUpEmail)."))
            }
        }

        // This is reached only after both account checks pass; scope and settings are passed
        // through unchanged.
        val summary = LocalProfileBackupManager.applyBackupJson(
            context,
            database,
            repository,
            json,
            scope,
            settings
        )
        SafeLog.d(
            "LocalProfileBackup",
            "Local profile backup restored successfully (contacts=${summary.contactsRestored}, calls=${summary.callLogsRestored}, favourites=${summary.favoritesRestored}, tags=${summary.customTagsRestored}, family=${summary.familyWardsRestored})"
        )
        Result.success(summary)
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors from reading, parsing or applying the backup are logged and wrapped in the
        // returned failure instead of propagating.
        SafeLog.e("LocalProfileBackup", "Failed to restore local backup", e)
        Result.failure(e)
    }
}
