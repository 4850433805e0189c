/*
 * Resolves a caller name for a phone number from the fast cache first, or else from a contact
 * lookup. The result is then handed to the activity on the main thread. lookupGeneration is passed
 * through unchanged.
 */
package com.example

import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CallActivity.newIntentLookup(
    phoneForLookup: String,
    lookupGeneration: Int,
    cleanFallbackDisplay: String
) {
    // A cache hit skips the contact lookup entirely.
    val def = vettedNameFor(FastCacheManager.getFastName(phoneForLookup), phoneForLookup)
    if (def.isNotBlank()) {
        withContext(Dispatchers.Main) {
            applyLookupResult(lookupGeneration, phoneForLookup, def)
        }
        return
    }

    val res = ContactLookupHelper.resolveCaller(applicationContext, phoneForLookup)
    val resolvedName = vettedNameFor(res.name, phoneForLookup)
    val hasName = resolvedName.isNotBlank()
    // Only non-blank vetted names are cached, so a miss is retried on the next lookup.
    if (hasName) {
        FastCacheManager.putFastName(phoneForLookup, resolvedName)
    }

    withContext(Dispatchers.Main) {
        applyCallerResult(
            lookupGeneration = lookupGeneration,
            hasName = hasName,
            phoneForLookup = phoneForLookup,
            resolvedName = resolvedName,
            cleanFallbackDisplay = cleanFallbackDisplay,
            res = res
        )
    }
}
