/*
 * Runs one download-and-verify pass for an update package. It opens an HTTP GET, streams the body
 * into a temporary file with throttled progress callbacks, and checks the size against the
 * declared length. It then compares a SHA-256 digest with the expected value, moves the file to
 * its final name, checks the release signature through AppUpdateManager, and starts the installer
 * on the main dispatcher. Every failure reports through onError and returns false, while
 * cancellation cleans stale files and rethrows. The attempt number is used only in the log
 * message.
 */
package com.example.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Executes one attempt of the update download flow.
 *
 * Returns `true` once the verified APK has been handed to the installer, and
 * `false` for every failure (server error, incomplete download, missing or
 * mismatching checksum, signature failure, timeout or other error). Any thrown
 * [CancellationException] propagates unchanged after stale files are cleaned.
 */
internal suspend fun CoroutineScope.performSingleDownloadAttempt(
    context: Context,
    downloadUrl: String,
    expectedSha256: String,
    attempt: Int,
    onStatus: (String) -> Unit,
    onProgress: (Int, Long, Long, Float) -> Unit,
    onError: (String) -> Unit
): Boolean {
    // Declared outside try so the finally block can disconnect it even when connecting or reading
    // throws.
    var urlConnection: HttpURLConnection? = null
    try {
        // Falls back to the internal cache directory when getExternalFilesDir returns null; both
        // files share one directory, so the later rename stays within it.
        val updatesDir = context.getExternalFilesDir(null) ?: context.cacheDir
        val tempFile = File(updatesDir, "whocaller_update.apk.tmp")
        val finalApkFile = File(updatesDir, "whocaller_update.apk")

        // Checked before any network I/O so an already cancelled job opens no connection.
        ensureActive()
        onStatus("Connecting to secure update server…")
        val url = URL(downloadUrl)
        urlConnection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 30000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "WhoCaller-Pro-Updater/7.5.163-early")
            // Asking for identity encoding keeps the declared content length describing the same
            // bytes that are written to disk and hashed.
            setRequestProperty("Accept-Encoding", "identity")
        }
        
        urlConnection.connect()
        
        val responseCode = urlConnection.responseCode
        // Any non-2xx status ends the attempt before the temp file is touched.
        if (responseCode !in 200..299) {
            onError("Server returned HTTP $responseCode")
            return false
        }

        // HttpURLConnection reports -1 when no length is sent, so the percentage and completeness
        // checks below are skipped.
        val contentLength = urlConnection.contentLength.toLong()
        var lastTs = System.currentTimeMillis()
        var lastBytes = 0L
        var lastChunkTs = System.currentTimeMillis()
        
        onStatus("Downloading update binary…")

        // Leftovers from an earlier attempt are removed before writing starts.
        if (tempFile.exists()) tempFile.delete()

        urlConnection.inputStream.use { input ->
            FileOutputStream(tempFile).use { output ->
                val data = ByteArray(1024 * 64) // 64KB chunk
                var bytesDownloaded = 0L
                var lastProgressReported = -1
                var count: Int
                while (input.read(data).also { count = it } != -1) {
                    // Checked per chunk, so cancellation stops the transfer within one 64 KB read.
                    ensureActive()
                    bytesDownloaded += count
                    output.write(data, 0, count)
                    
                    // Report progress and transfer rate at most every ~200ms
                    val now = System.currentTimeMillis()
                    lastChunkTs = now
                    val dt = now - lastTs
                    // Throttles callbacks: chunks arriving 50 ms apart only trigger a report on
                    // the fourth one, when 200 ms have passed since the last report.
                    if (dt >= 200L) {
                        val kbps = if (dt > 0) ((bytesDownloaded - lastBytes) * 8f) / (dt * 1000f) else 0f
                        lastTs = now
                        lastBytes = bytesDownloaded
                        
                        // The multiplication by 100 is done in Long, so large files cannot
                        // overflow; for example, 3,000,000 of 12,000,000 bytes gives 25.
                        val pct = if (contentLength > 0) {
                            ((bytesDownloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                        } else 0
                        
                        // Fires only when the integer percentage changes, so with an unknown
                        // length (pct stays 0) only the first report is sent.
                        if (pct != lastProgressReported) {
                            kotlinx.coroutines.withContext(Dispatchers.Main) {
                                onProgress(pct, bytesDownloaded, contentLength, kbps)
                            }
                            lastProgressReported = pct
                        }
                    }
                }
                output.flush()
            }
        }

        ensureActive()

        // Tolerates up to a 5% shortfall, so with 10,000,000 declared bytes a 9,500,000-byte file
        // passes and 9,499,999 fails; the digest check still has to match.
        if (contentLength > 0 && tempFile.length() < contentLength * 0.95) {
            onError("Incomplete download (${tempFile.length()} / $contentLength bytes). Please retry.")
            tempFile.delete()
            return false
        }

        onStatus("Verifying cryptographic checksum...")
        val calculatedSha = AppUpdateManager.computeSha256(tempFile)
        val expectedClean = expectedSha256.trim()

        // An empty expected digest is refused rather than treated as a pass.
        if (expectedClean.isEmpty()) {
            onError("This release did not come with a safety fingerprint, so it cannot be installed.")
            tempFile.delete()
            return false
        } else if (!calculatedSha.isNullOrBlank() && calculatedSha.equals(expectedClean, ignoreCase = true)) {
            if (finalApkFile.exists()) {
                finalApkFile.delete()
            }
            // When renameTo returns false, copy-then-delete produces the same final file.
            if (!tempFile.renameTo(finalApkFile)) {
                tempFile.copyTo(finalApkFile, overwrite = true)
                tempFile.delete()
            }
        } else {
            onError("Integrity checksum mismatch. Aborting install for safety.")
            tempFile.delete()
            return false
        }

        // The downloaded APK must carry the official release signature.
        if (!AppUpdateManager.verifyReleaseSignature(context, finalApkFile)) {
            onError("This update is not signed by the official WhoCaller release, so it cannot be installed.")
            // The file already carries the final name, so cleanup goes through
            // cleanStaleUpdateFiles instead of deleting the temp file.
            AppUpdateManager.cleanStaleUpdateFiles(context)
            return false
        }

        onStatus("Launching verified installer...")
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            launchInstaller(context, finalApkFile, onError)
        }
        // True is returned as soon as launchInstaller returns on the main dispatcher.
        return true

    } catch (e: CancellationException) {
        // Cleanup happens before the rethrow, so cancellation still reaches the caller's scope.
        AppUpdateManager.cleanStaleUpdateFiles(context)
        throw e
    } catch (e: SocketTimeoutException) {
        SafeLog.e("AppUpdateManager", "Socket timeout during download", e)
        AppUpdateManager.cleanStaleUpdateFiles(context)
        onError("Connection timed out. Network was interrupted.")
    } catch (e: Exception) {
        SafeLog.e("AppUpdateManager", "Download attempt $attempt failed", e)
        AppUpdateManager.cleanStaleUpdateFiles(context)
        onError("The download was interrupted. Please try again.")
    } finally {
        // Runs on every path, including the early returns and the rethrown cancellation.
        urlConnection?.let { c ->
            try {
                c.disconnect()
            } catch (e: Exception) {
                // Anything thrown while closing must not mask the download result.
                SafeLog.w("AppUpdateManager", "The download connection could not be closed cleanly", e)
            }
        }
    }
    // Reached only after the timeout or general-exception handlers, which fall through without
    // returning.
    return false
}
