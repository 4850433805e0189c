/*
 * Checks a published version.json for a newer Google Play build, downloads the APK with retries,
 * verifies it by SHA-256 and by its signing certificate, then hands it to the system installer,
 * falling back to a PackageInstaller session. checkForUpdates gets a PlayStoreRelease through
 * readPublishedRelease and turns it into an AppUpdateInfo, failing open whenever the metadata
 * cannot be read. downloadAndInstallApk takes a URL and an expected digest like the ones that
 * result carries. Each download goes to a temp file in the external files directory, or the cache
 * directory, and is moved to the fixed APK name only after both checks pass; cleanStaleUpdateFiles
 * deletes both paths. Separate helpers measure build age from BuildConfig.BUILD_TIMESTAMP and open
 * the Play listing or a browser.
 */
package com.example.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.BuildConfig
import com.example.receiver.InlineInstallCallbackReceiver
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Manages:
 * 1. Direct APK downloads
 * 2. Google Play Store redirect (opens the Play listing)
 * 3. Build expiry
 */
object AppUpdateManager {

    private const val TAG = "AppUpdateManager"
    /**
     * Default APK source. It is used when version.json names neither apkUrl nor downloadUrl, in
     * the fail-open answer, and as the default URL for downloadAndInstallApk and openInBrowser.
     */
    const val UPDATE_URL = "https://nimbus.example/nimbus.apk"
    /**
     * readPublishedReleaseOnce fetches this URL with a fresh nocache query parameter appended on
     * every read.
     */
    const val VERSION_CHECK_URL = "https://api.nimbus.example/version.json"
    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.nimbus&hl=en_IN"

    @Deprecated("Staging is not a release source. Use UPDATE_URL.")
    const val STAGING_UPDATE_URL = "https://staging.nimbus.example/nimbus.apk"

    @Deprecated("Staging is not a release source. Use VERSION_CHECK_URL.")
    const val STAGING_VERSION_CHECK_URL = "https://api.nimbus.example/staging/version.json"

    const val MAX_BUILD_AGE_DAYS = 50L
    /**
     * 50 × 24 × 60 × 60 × 1000 = 4,320,000,000 ms. This is above Int.MAX_VALUE, and the Long
     * operands keep the whole product in Long.
     */
    const val MAX_BUILD_AGE_MILLIS = MAX_BUILD_AGE_DAYS * 24 * 60 * 60 * 1000L

    // ── Build Expiry ─────────────────────────────────────────────────────────

    fun getBuildTimestamp(): Long {
        // A thrown Throwable and a null field both give 0, and the age and expiry checks read 0 as
        // no timestamp.
        return try {
            BuildConfig.BUILD_TIMESTAMP ?: 0L
        } catch (e: Throwable) {
            0L
        }
    }

    fun getBuildAgeMillis(): Long {
        val buildTs = getBuildTimestamp()
        // With no timestamp the age is 0, not the full time since the epoch.
        if (buildTs <= 0L) return 0L
        // Clamped, so a build timestamp ahead of the device clock gives age 0 rather than a
        // negative value.
        return (System.currentTimeMillis() - buildTs).coerceAtLeast(0L)
    }

    /**
     * Whole days, truncated: an age of 49.9 days reads as 49.
     */
    fun getBuildAgeDays(): Long = getBuildAgeMillis() / (24 * 60 * 60 * 1000L)

    fun isBuildExpired(): Boolean {
        val buildTs = getBuildTimestamp()
        if (buildTs <= 0L) return false // Dev build, never expire
        // Strictly greater, so a build exactly 50 days old is not yet expired. The difference is
        // not clamped here, but a negative one can never exceed the limit.
        return System.currentTimeMillis() - buildTs > MAX_BUILD_AGE_MILLIS
    }

    // ── Version Comparison ────────────────────────────────────────────────────

    fun getCurrentVersionName(context: Context): String {
        // The context is not read; the name is fixed in code.
        return "7.5.163-early"
    }

    fun getCurrentVersionCode(context: Context): Long {
        // checkForUpdates compares this fixed code against playStoreVersionCode, so the update
        // decision changes only when the published code changes.
        return 596
    }

    // ── In-App APK Download ───────────────────────────────────────────────────

    /**
     * A Play-Store release as described by the updater's version.json.
     */
    data class PlayStoreRelease(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersion: Int,
        val forceUpdate: Boolean,
        val downloadUrl: String,
        val releaseNotes: String,
        val apkSizeBytes: Long,
        val sha256Checksum: String?
    )

    /**
     * Counts total reads, not retries: 2 means one read plus one retry after a backoff.
     */
    const val RELEASE_CHECK_MAX_ATTEMPTS = 2

    /**
     * Parses the updater's version.json into a [PlayStoreRelease], or null when the
     * content is empty, unreadable or carries no Play-Store release.
     *
     * A release with no `playStoreVersionCode` is refused rather than guessed; the
     * caller fails open in that case.
     */
    fun parsePublishedRelease(body: String?): PlayStoreRelease? {
        // Null and whitespace-only bodies both become the empty string here.
        val trimmed = body?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            SafeLog.w(TAG, "The published release metadata was empty")
            return null
        }
        return try {
            val json = JSONObject(trimmed)
            // A missing key, an unconvertible value, zero and negatives all fail this check,
            // because optInt falls back to 0 when the key is absent or cannot be converted.
            val storeCode = json.optInt("playStoreVersionCode", 0)
            if (storeCode <= 0) {
                SafeLog.w(TAG, "Published release metadata carries no Google Play release")
                return null
            }
            // Fallback chains: versionName comes from playStoreVersionName, then versionName; the
            // URL comes from apkUrl, then downloadUrl, then UPDATE_URL. A blank sha256 becomes
            // null rather than an empty string.
            PlayStoreRelease(
                versionCode = storeCode,
                versionName = json.optString("playStoreVersionName", "")
                    .ifBlank { json.optString("versionName", "") },
                minSupportedVersion = json.optInt("minSupportedVersion", 0),
                forceUpdate = json.optBoolean("forceUpdate", false),
                downloadUrl = json.optString("apkUrl", "")
                    .ifBlank { json.optString("downloadUrl", UPDATE_URL) },
                releaseNotes = json.optString("releaseNotes", "").ifBlank {
                    "A smoother, safer release is ready for you."
                },
                apkSizeBytes = json.optLong("apkSize", 0L),
                sha256Checksum = json.optString("sha256", "").takeIf { it.isNotBlank() }
            )
        } catch (error: Exception) {
            // The JSONObject constructor throws on malformed text, which ends here as null, the
            // same result as an empty body.
            SafeLog.w(TAG, "The published release metadata could not be read", error)
            null
        }
    }

    /**
     * Reads the published release, retrying once with backoff.
     */
    private suspend fun readPublishedRelease(): PlayStoreRelease? {
        // With 2 attempts: attempt 0 fails, the code waits RetryBackoff.delayMillis(1), attempt 1
        // fails, and null is returned with no further delay.
        repeat(RELEASE_CHECK_MAX_ATTEMPTS) { attempt ->
            val release = readPublishedReleaseOnce()
            // repeat is inline, so this return leaves readPublishedRelease with the first non-null
            // release.
            if (release != null) return release
            if (attempt + 1 < RELEASE_CHECK_MAX_ATTEMPTS) {
                delay(RetryBackoff.delayMillis(attempt + 1))
            }
        }
        return null
    }

    private fun readPublishedReleaseOnce(): PlayStoreRelease? {
        var connection: HttpURLConnection? = null
        return try {
            // The millisecond timestamp makes every URL distinct, so a cache keyed on the URL
            // cannot answer with an older version.json. The headers below ask for the same.
            val url = URL(AppConfig.ownHostUrl("$VERSION_CHECK_URL?nocache=${System.currentTimeMillis()}"))
            val conn = url.openConnection() as HttpURLConnection
            // Stored outside the try so finally can disconnect even when a later step throws.
            connection = conn
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("Expires", "0")
            conn.setRequestProperty("Accept", "application/json")
            // These timeouts bound a stalled server; a timeout throws, and the catch below turns
            // it into null, which the caller may retry.
            conn.connectTimeout = 8_000
            conn.readTimeout = 12_000
            conn.connect()

            // Any status other than 200 counts as no release for this attempt.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                SafeLog.w(TAG, "Published release check answered HTTP ${conn.responseCode}")
                return null
            }
            // UTF-8 rather than the platform default charset.
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Parse failures are already caught inside parsePublishedRelease, so this line returns
            // either a release or null.
            parsePublishedRelease(body)
        } catch (error: Exception) {
            SafeLog.w(TAG, "Published release check failed: ${error.message}")
            null
        } finally {
            // Errors from disconnect are logged and swallowed so they never replace the value
            // produced by the try.
            connection?.also { open ->
                try {
                    open.disconnect()
                } catch (error: Exception) {
                    SafeLog.w(TAG, "The update connection could not be closed cleanly", error)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher because readPublishedRelease does blocking network reads.
     */
    suspend fun checkForUpdates(context: Context): AppUpdateInfo = withContext(Dispatchers.IO) {
        val currentCode = getCurrentVersionCode(context)
        val currentName = getCurrentVersionName(context)

        try {
            val release = readPublishedRelease()
            // Reached for empty or unreadable metadata, for metadata without a store code, and for
            // network failure after every attempt.
            if (release == null) {
                // The current release could not be read; fail open.
                SafeLog.w(TAG, "No published release to check against; failing open")
                return@withContext noPublishedUpdate(currentCode, currentName)
            }

            val storeVersionCode = release.versionCode.toLong()
            val storeVersionName = release.versionName
            val minSupportedVersion = release.minSupportedVersion.toLong()
            val forceUpdate = release.forceUpdate
            val downloadUrl = release.downloadUrl
            val releaseNotes = release.releaseNotes
            val apkSizeBytes = release.apkSizeBytes
            val expectedSha256 = release.sha256Checksum

            // Don't prompt to upgrade if already on a newer or equal Play Store build
            if (currentCode >= storeVersionCode) {
                // latestVersionCode is set to the current code, not the published one: current 596
                // against published 590 reports 596.
                return@withContext AppUpdateInfo(
                    latestVersionCode = currentCode.toInt(),
                    latestVersionName = currentName,
                    releaseNotes = "You are running the latest version.",
                    isUpdateAvailable = false,
                    currentVersionCode = currentCode,
                    currentVersionName = currentName,
                    downloadUrl = downloadUrl,
                    apkSizeBytes = apkSizeBytes,
                    sha256Checksum = expectedSha256
                )
            }

            // Example: current 596, published 600, minSupportedVersion 598 and forceUpdate false
            // give isUpdateAvailable true and isForceUpdate true, because 596 < 598.
            AppUpdateInfo(
                isUpdateAvailable = true,
                latestVersionName = storeVersionName,
                latestVersionCode = storeVersionCode.toInt(),
                isForceUpdate = forceUpdate || (currentCode < minSupportedVersion),
                releaseNotes = releaseNotes,
                downloadUrl = downloadUrl,
                currentVersionName = currentName,
                currentVersionCode = currentCode,
                apkSizeBytes = apkSizeBytes,
                sha256Checksum = expectedSha256
            )
        } catch (e: Exception) {
            // FAIL OPEN: cannot establish whether an update exists, so offer nothing and do
            // not gate anyone.
            SafeLog.w(TAG, "Update check failed: ${e.message}")
            noPublishedUpdate(currentCode, currentName)
        }
    }

    /** The failure-safe answer: no update offered. Never gate on uncertain data. */
    private fun noPublishedUpdate(currentCode: Long, currentName: String) =
        UpdateGatePolicy.failOpenInfo(
            currentVersionCode = currentCode,
            currentVersionName = currentName,
            downloadUrl = UPDATE_URL
        )

    /**
     * Download the APK and prompt installation.
     * Returns true once a verified APK has been handed to the installer.
     */
    suspend fun downloadAndInstallApk(
        context: Context,
        downloadUrl: String = UPDATE_URL,
        expectedSha256: String,
        onStatus: (String) -> Unit = {},
        onProgress: (percent: Int, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Float) -> Unit = { _, _, _, _ -> },
        onError: (String) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        // Up to three full attempts, each downloading from the first byte. The waits between them
        // are RetryBackoff.delayMillis(1) and then delayMillis(2).
        val maxAttempts = 3
        for (attempt in 1..maxAttempts) {
            if (performSingleDownloadAttempt(
                    context, downloadUrl, expectedSha256,
                    attempt, maxAttempts, onStatus, onProgress, onError
                )
            ) {
                // The first attempt that returns true ends the loop; installation carries on
                // outside this call.
                return@withContext true
            }
            if (attempt < maxAttempts) {
                delay(RetryBackoff.delayMillis(attempt))
            }
        }
        // Reached only after all three attempts return false. Failures of single attempts are
        // logged but not passed to onError.
        onError("We couldn't download the update. Please try again.")
        false
    }

    /**
     * One download attempt: fetches the APK, checks its checksum and release signature,
     * then hands it to the installer.
     */
    private suspend fun performSingleDownloadAttempt(
        context: Context,
        downloadUrl: String,
        expectedSha256: String,
        attempt: Int,
        maxAttempts: Int,
        onStatus: (String) -> Unit,
        onProgress: (percent: Int, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Float) -> Unit,
        onError: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Falls back to the cache directory when external storage is unavailable.
        // cleanStaleUpdateFiles rebuilds the same two paths, so the names must stay in step.
        val customDir = context.getExternalFilesDir(null) ?: context.cacheDir
        val apkFile = File(customDir, "nimbus_update.apk")
        val tempFile = File(customDir, "nimbus_update.apk.tmp")
        var connection: HttpURLConnection? = null
        try {
            onStatus("Downloading update (attempt $attempt)...")
            // Removes a partial file left by an earlier attempt before writing it afresh.
            tempFile.delete()

            val conn = URL(AppConfig.ownHostUrl(downloadUrl)).openConnection() as HttpURLConnection
            connection = conn
            conn.connect()
            // A non-200 status returns false without throwing, so downloadAndInstallApk waits and
            // tries again.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                SafeLog.w(TAG, "Update download answered HTTP ${conn.responseCode}")
                return@withContext false
            }

            // Is -1 when the server sends no Content-Length. The percentage then stays 0 while the
            // byte count and speed still update.
            val totalBytes = conn.contentLengthLong
            val startedAt = System.currentTimeMillis()
            var downloadedBytes = 0L
            conn.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // Elapsed time has a floor of 1 ms to avoid dividing by zero. For example,
                        // 2,000,000 bytes after 500 ms gives a speed of 4,000,000 bytes per
                        // second.
                        val elapsedSeconds = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L) / 1000f
                        // The product is computed in Long before dividing, so it cannot overflow
                        // Int. Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                        // 12,000,000 = 25.
                        val percent = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
                        // Called on the IO thread once per read of up to 8 KB, so listeners
                        // receive many calls from a background thread.
                        onProgress(percent, downloadedBytes, totalBytes, downloadedBytes / elapsedSeconds)
                    }
                }
            }

            // computeSha256 returns null for an empty or unreadable file. Null never equals the
            // expected string, so that case counts as a mismatch.
            val shaStr = computeSha256(tempFile)
            // Case-insensitive, so an uppercase digest in version.json still matches the lowercase
            // hex computed here.
            if (!shaStr.equals(expectedSha256, ignoreCase = true)) {
                SafeLog.e(TAG, "Checksum mismatch on attempt $attempt. Expected $expectedSha256, got $shaStr")
                tempFile.delete()
                return@withContext false
            }

            // The checksum alone cannot stop a package re-signed end to end; the
            // release signature is checked as well.
            if (!verifyReleaseSignature(context, tempFile)) {
                tempFile.delete()
                return@withContext false
            }

            // renameTo reports failure by returning false instead of throwing. The copy with
            // overwrite then replaces any older APK stored at the fixed name.
            if (!tempFile.renameTo(apkFile)) {
                tempFile.copyTo(apkFile, overwrite = true)
                tempFile.delete()
            }

            onStatus("Download complete! Launching installer...")
            // installApkInline catches its own errors and reports them through onError, so the
            // attempt counts as successful once this call returns.
            installApkInline(context, apkFile, onError)
            true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Update download attempt $attempt failed: ${e.message}", e)
            // Any thrown error, including an IO error in the read loop, discards the partial file
            // so the next attempt starts clean.
            tempFile.delete()
            false
        } finally {
            // Runs on every path, including the early returns from inside withContext.
            connection?.disconnect()
        }
    }

    /**
     * Hex SHA-256 fingerprint of a signing certificate.
     */
    private fun certificateSha256(signature: android.content.pm.Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Accepts the downloaded APK only if it is this app's package and is signed by the
     * pinned release certificate.
     */
    private fun verifyReleaseSignature(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            // On API 28 and later GET_SIGNING_CERTIFICATES fills signingInfo; older releases fill
            // the deprecated signatures array. This matches the two branches in extractSignatures.
            val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            // Parses the archive on disk without installing it; null means the file is not a
            // readable package.
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            if (archive == null) {
                SafeLog.e(TAG, "The downloaded update could not be read as an app package. Install refused.")
                return false
            }
            // An APK for a different package is refused even if its signature is valid.
            if (archive.packageName != context.packageName) {
                SafeLog.e(TAG, "The downloaded update is a different app than Nimbus. Install refused.")
                return false
            }

            val signatures = extractSignatures(archive)
            if (signatures.isEmpty()) {
                SafeLog.e(TAG, "The downloaded update carries no signing certificate. Install refused.")
                return false
            }

            // Lowercase hex, to match the format of certificateSha256.
            val pinnedDigest = "22c75439a1a3d301cf6f7102d6b4e672473541486c3eefbdd457774cb37cc8a4"
                .lowercase(Locale.ROOT)
            // One matching certificate is enough. For a single signer this list is the signing
            // history, so a certificate anywhere in the rotation lineage can match.
            val matched = signatures.any { certificateSha256(it) == pinnedDigest }
            if (!matched) {
                SafeLog.e(TAG, "The downloaded update is not signed by the Nimbus release certificate. Install refused.")
            }
            matched
        } catch (e: Exception) {
            SafeLog.e(TAG, "The signature of the downloaded update could not be read. Install refused.", e)
            false
        }
    }

    /** Every certificate the package is signed with — across scheme (v2/v3-history)
     *  and signing-lineage representations. */
    private fun extractSignatures(archiveInfo: PackageInfo): List<Signature> {
        // With several signers, apkContentsSigners lists all of them. With one signer,
        // signingCertificateHistory gives the current certificate and the certificates it was
        // rotated from.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // A missing signingInfo yields an empty list, which verifyReleaseSignature refuses.
            val signingInfo = archiveInfo.signingInfo ?: return emptyList()
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners.toList()
            } else {
                signingInfo.signingCertificateHistory.toList()
            }
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.signatures?.toList() ?: emptyList()
        }
    }

    fun computeSha256(file: File): String? {
        // A missing or zero-length file gives null instead of the digest of zero bytes.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            file.inputStream().use { fis ->
                var bytesRead: Int
                // Streams the file in 8 KB blocks, so a large APK is hashed without being loaded
                // into memory.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters in total.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to compute SHA256", e)
            null
        }
    }

    /**
     * Opens the system package installer for [file]; falls back to a PackageInstaller
     * session when that fails.
     */
    private fun installApkInline(context: Context, file: File, onError: (String) -> Unit = {}) {
        try {
            // Ensure file is world-readable for PackageInstaller
            file.setReadable(true, false)

            // On API 26 and later, when the permission to install unknown apps is missing, the
            // settings screen opens and the installer intent below is launched straight after it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !canRequestPackageInstalls(context)) {
                SafeLog.w(TAG, "Unknown app sources permission not granted, opening settings")
                // Try to open settings, but proceed to installer anyway
                try {
                    context.startActivity(getUnknownAppSourcesIntent(context))
                } catch (e: Exception) {
                    SafeLog.w(TAG, "This phone has no screen for allowing installs", e)
                }
            }

            // The authority must match a FileProvider declared under this name, and the file's
            // directory must be in its paths. Otherwise getUriForFile throws and the session
            // fallback runs.
            val authority = "${context.packageName}.fileprovider"
            val apkUri = FileProvider.getUriForFile(context, authority, file)

            // The content URI, together with the read-grant flag, lets the installer open a file
            // stored in this app's directories.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }

            // Grant read access to every activity that can handle the install
            val resolvedActivities = context.packageManager.queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // Each package that resolves the intent gets an explicit read grant, in addition to
            // the flag on the intent.
            for (resolveInfo in resolvedActivities) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // FLAG_ACTIVITY_NEW_TASK was set above because the context passed in may not be an
            // Activity.
            context.startActivity(installIntent)
        } catch (e: Exception) {
            // Any failure above, including no activity to handle the intent, switches to a
            // PackageInstaller session.
            SafeLog.e(TAG, "FileProvider install attempt failed, falling back to PackageInstaller", e)
            installViaPackageInstaller(context, file, onError)
        }
    }

    private fun installViaPackageInstaller(context: Context, apkFile: File, onError: (String) -> Unit = {}) {
        var session: PackageInstaller.Session? = null
        try {
            val packageInstaller = context.packageManager.packageInstaller
            // A full-install session for a complete APK, which replaces the installed package.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            
            // Request explicit user approval to ensure dialog is shown
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                // The constant exists from API 31; it asks the system to show a confirmation
                // instead of installing without one.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            
            // The session id is also the PendingIntent request code below, which gives each
            // session its own PendingIntent.
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)
            
            // Declares the exact length before writing; the name only labels the APK within this
            // session.
            val outStream = session.openWrite("nimbus_inline_update", 0, apkFile.length())
            outStream.use { out ->
                val fis = FileInputStream(apkFile)
                fis.use { input ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    // read returns -1 at end of file, which ends the loop.
                    while (input.read(buffer).also { bytesRead = it } > 0) {
                        out.write(buffer, 0, bytesRead)
                    }
                }
                // fsync runs before the stream closes, so every byte is on disk before the commit.
                session.fsync(out)
            }

            // Create intent to receive result
            val intent = Intent(context, InlineInstallCallbackReceiver::class.java).apply {
                // The InlineInstallCallbackReceiver receives the install result with this action.
                action = "com.example.nimbus.ACTION_INSTALL_COMMIT"
            }
            // FLAG_MUTABLE lets the installer add result extras, such as the status, to the
            // broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                flags
            )

            // commit returns at once; the result reaches the receiver later, possibly after the
            // user confirms.
            session.commit(pendingIntent.intentSender)
        } catch (e: Exception) {
            SafeLog.e(TAG, "PackageInstaller session failed", e)
            onError("We couldn't start the installer. Please try again.")
        } finally {
            try {
                // Closing after commit releases only this process's handle to the session.
                session?.close()
            } catch (e: Exception) {
                SafeLog.w(TAG, "The install session could not be closed cleanly", e)
            }
        }
    }

    /**
     * Deletes any leftover downloaded or partial update files.
     */
    fun cleanStaleUpdateFiles(context: Context) {
        try {
            val customDir = context.getExternalFilesDir(null) ?: context.cacheDir
            // Uses the same directory choice and file names as performSingleDownloadAttempt.
            // Deleting a missing file just returns false.
            val apkFile = File(customDir, "nimbus_update.apk")
            val tempFile = File(customDir, "nimbus_update.apk.tmp")
            apkFile.delete()
            tempFile.delete()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Failed to clean stale files: ${e.message}")
        }
    }

    // ── Install Permission ────────────────────────────────────────────────────

    fun canRequestPackageInstalls(context: Context): Boolean {
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Below API 26 there is no per-app install permission, so the answer is true.
                context.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
        } catch (e: Exception) {
            // Failing closed only turns the install into a settings prompt.
            SafeLog.w(TAG, "The phone could not say whether updates can be installed", e)
            false
        }
    }

    fun getUnknownAppSourcesIntent(context: Context): Intent {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The package: URI opens this app's own toggle. Older releases only offer the
                // general security settings screen.
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    // ── Browser / Store Helpers ───────────────────────────────────────────────

    fun openInGooglePlay(context: Context) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.nimbus"))
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        } catch (_: Exception) {
            openInBrowser(context, PLAY_STORE_URL)
        }
    }

    fun openInBrowser(context: Context, url: String = UPDATE_URL) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        } catch (e: Exception) {
            // Failures such as having no browser are only logged, and the caller receives no
            // signal.
            SafeLog.e(TAG, "Failed to open browser", e)
        }
    }
}
