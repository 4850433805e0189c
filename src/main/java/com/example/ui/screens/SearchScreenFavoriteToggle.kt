/*
 * Writes the inverse of the query's current favorite flag, using the trimmed query as the phone,
 * then notifies on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.util.FavoriteState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toggle favorite status in DB.
 */
class SearchScreenFavoriteToggle(
    private val db: WhoCallerDatabase,
    private val trimmedQuery: String,
    private val isQueryFavorite: Boolean,
    private val context: Context
) {
    suspend operator fun invoke() {
        // Unlike the row variant, no name is passed here.
        FavoriteState.setFavoriteForPerson(db.callerDao(), trimmedQuery, !isQueryFavorite)
        withContext(Dispatchers.Main) {
            SearchScreenFavoriteToast(context, isQueryFavorite).invoke()
        }
    }
}
