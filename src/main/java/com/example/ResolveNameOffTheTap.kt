/*
 * Resolves a caller name and publishes it only when the name is not blank.
 */
package com.example

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Look up the caller's name in the phonebook, then publish the resolved name
 * on the main thread.
 */
private suspend fun resolveNameOffTheTap(
    context: Context,
    key: String,
    phoneNumber: String,
    normalizedPhoneNumber: String
) {
    // Tries the key first, then the raw number. A lookup exception is logged and treated as no
    // match, so nothing is published.
    val resolvedName = try {
        com.example.util.FastCacheManager.queryPhonebookSync(context, key)
            ?: com.example.util.FastCacheManager.queryPhonebookSync(context, phoneNumber)
    } catch (e: Exception) {
        com.example.util.SafeLog.w("CallManager", "The name could not be looked up: ${e.message}")
        null
    } finally {
        // Always release the in-flight marker for this key.
        CallManager.backgroundNameLookups.remove(key)
    }

    if (!resolvedName.isNullOrBlank()) {
        withContext(Dispatchers.Main) {
            CallManager.publishResolvedName(phoneNumber, normalizedPhoneNumber, resolvedName)
        }
    }
}
