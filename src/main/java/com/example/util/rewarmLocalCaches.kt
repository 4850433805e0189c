/*
 * Reloads the phone book, recent calls and favourites in turn with the application context. Unlike
 * initAndLoad it ignores isPrewarmed, and a failure in one step skips the rest.
 */
package com.example.util

import android.content.Context

/**
 * Loads the phone book, the recent calls and the favourites into the local caches again.
 */
suspend fun FastCacheManager.rewarmLocalCaches(context: Context) {
    try {
        val appCtx = context.applicationContext
        prewarmPhonebook(appCtx)
        prewarmRecentCallLogs(appCtx)
        loadFavoritesFromDatabase(appCtx)
    } catch (e: Exception) {
        SafeLog.e("FastCacheManager", "Re-warm of the local data failed: ${e.message}", e)
    }
}
