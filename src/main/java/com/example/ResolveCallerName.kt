/*
 * Resolves a display name from the fast cache, then a contact lookup, then a formatted number, and
 * applies it on the main thread.
 */
package com.example

import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Contact resolution ──
// Only names vetted against this same number are applied; otherwise the formatted
// number is shown.
internal suspend fun CallActivity.resolveCallerName(number: String, lookupGeneration: Int) {
    val clean = number
    // A cached name that fails vetting counts as blank, so a fresh contact lookup runs.
    val cachedName = vettedNameFor(FastCacheManager.getFastName(clean), clean)
    val resolvedName = if (cachedName.isNotBlank()) {
        cachedName
    } else {
        val caller = ContactLookupHelper.resolveCaller(applicationContext, clean)
        val vetted = vettedNameFor(caller.name, clean)
        if (vetted.isNotBlank()) {
            // Only vetted names are cached, so the formatted fallback never enters the cache.
            FastCacheManager.putFastName(clean, vetted)
            vetted
        } else PhoneNumberNormalizer.formatDisplay(clean)
    }
    // The generation captured at launch lets applyCallerName drop results from superseded lookups.
    withContext(Dispatchers.Main) { applyCallerName(lookupGeneration, clean, resolvedName) }
}
