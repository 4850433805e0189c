/*
 * Downloads the update file with up to three attempts and pauses between them for as long as
 * RetryBackoff sets. It returns true on the first attempt that succeeds, or false after the third
 * fails.
 */
package com.example.util

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun downloadWithRetries(
    scope: CoroutineScope,
    context: Context,
    downloadUrl: String,
    expectedSha256: String,
    onStatus: (String) -> Unit,
    onProgress: (progress: Int, downloadedBytes: Long, totalBytes: Long, speedMbps: Float) -> Unit,
    onError: (String) -> Unit
): Boolean {
    val maxAttempts = 3
    var attempt = 0
    // attempt is raised before each try, so it runs 1, 2, 3, and the failure callback sees the
    // current number.
    while (attempt < maxAttempts) {
        attempt++
        scope.ensureActive()
        val ok = AppUpdateManager.performSingleDownloadAttempt(
            context, downloadUrl, expectedSha256, attempt, maxAttempts, onStatus, onProgress
        ) { err ->
            // Only the last failed attempt is reported as an error.
            if (attempt == maxAttempts) {
                onError(err)
            } else {
                onStatus("Retrying download (attempt ${attempt + 1} of $maxAttempts)...")
            }
        }
        if (ok) return true
        if (attempt < maxAttempts) {
            // No pause follows the third attempt, so a final failure returns at once.
            delay(RetryBackoff.delayMillis(attempt))
        }
    }
    return false
}
