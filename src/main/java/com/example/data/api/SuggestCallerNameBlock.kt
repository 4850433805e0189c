/*
 * Cleans the number and the suggested name, and swaps a placeholder name for a non-blank shared
 * contact name before passing it to offerNameUntilItLands. A blank name fails with
 * NameWriteException 400. Any thrown exception is logged by class name only and returned as a
 * failure.
 */
package com.example.data.api

import com.example.data.api.HostingerSyncService.NameWriteException
import com.example.util.SafeLog

/** Body of [HostingerSyncService.suggestCallerName]. */
internal suspend fun HostingerSyncService.suggestCallerNameBlock(phone: String, name: String): Result<Unit> = try {
        // Keeps only digits and plus signs, so "+91 98-76" becomes "+919876".
        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val candidateName = name.trim()

        // A placeholder name is replaced by the shared contact name for this
        // number when one is known.
        val isPlaceholder = isPlaceholderCallerName(candidateName)
        val cloudName = if (isPlaceholder) {
            lookupSharedContactName(cleanPhone)?.takeIf { it.isNotBlank() } ?: candidateName
        } else {
            candidateName
        }

        when {
            cloudName.isBlank() -> Result.failure(NameWriteException(400, "The name was empty"))
            else -> offerNameUntilItLands(cleanPhone, cloudName)
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSync", "suggestCallerName exception: ${e.javaClass.simpleName}")
        Result.failure(e)
    }
