/*
 * Passes the caller list unchanged to FastCacheManager.updateFavorites and does nothing else.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager

private suspend fun updateFavoriteCallers(callers: List<CallerEntity>) {
    FastCacheManager.updateFavorites(callers)
}
