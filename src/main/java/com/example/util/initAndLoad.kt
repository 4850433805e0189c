/*
 * Warms the caches in a fixed order. The phone book and its membership index load on every call,
 * call logs and business contacts only until isPrewarmed is set, and favourites load last. The
 * first failure is logged and skips the remaining steps.
 */
package com.example.util

import android.content.Context

suspend fun FastCacheManager.initAndLoad(context: Context) {
    try {
        prewarmPhonebook(context)
        ContactLookupHelper.warmPhonebookMembership(context)
        if (!isPrewarmed) {
            prewarmRecentCallLogs(context)
            prewarmBusinessContacts(context)
            isPrewarmed = true
        }
        prewarmFavorites(context)
    } catch (e: Exception) {
        SafeLog.e("FastCacheManager", "Prewarm failed: ${e.message}", e)
    }
}
