/*
 * Wipes the app's cache and code-cache directories, then re-syncs contacts through the view model
 * and reports the outcome as a toast.
 */
package com.example.ui

import android.content.Context

internal suspend fun clearAppCacheAndReindex(context: Context, model: WhoCallerViewModel) {
    try {
        context.cacheDir.deleteRecursively()
        context.codeCacheDir.deleteRecursively()
        model.syncContactsOnlyInternal(context)
        model._toastEvent.emit("⚡ Cache cleared! Your approved contacts are ready.")
    } catch (e: Exception) {
        // Any failure in deletion or sync lands here, so the success toast appears only after both
        // finish.
        model._toastEvent.emit("Cache reset error: ${e.message}")
    }
}
