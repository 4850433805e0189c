/*
 * Loads favourites from the database with the application context, and logs any failure instead of
 * throwing it.
 */
package com.example.util

import android.content.Context

suspend fun FastCacheManager.prewarmFavorites(context: Context) {
    try {
        val appCtx = context.applicationContext
        loadFavoritesFromDatabase(appCtx)
    } catch (e: Exception) {
        SafeLog.e("FastCacheManager", "Favourites prewarm failed: ${e.message}", e)
    }
}
