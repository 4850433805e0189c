/*
 * Flips a search row's favorite flag in the database by writing the inverse of its earlier state,
 * then announces the change.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.FavoriteState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toggle favorite status in DB and show a notification.
 */
class SearchResultRowFavorite(
    private val db: WhoCallerDatabase,
    private val caller: CallerEntity,
    private val isItemFavorite: Boolean,
    private val context: Context
) {
    suspend operator fun invoke() {
        // Passes the inverted flag, so a row that was a favorite is written as not a favorite.
        FavoriteState.setFavoriteForPerson(
            db.callerDao(), 
            caller.phone, 
            !isItemFavorite, 
            caller.name
        )
        // The notification runs on the main thread and receives the old flag.
        withContext(Dispatchers.Main) {
            SearchResultRowFavoriteToast(context, isItemFavorite).invoke()
        }
    }
}
