/*
 * Saves the chosen category for a favorite by handing its phone number, the preferences repository
 * and the database to writeFavoriteCategory.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.writeFavoriteCategory

private suspend fun saveFavoriteCategory(
    prefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    targetFav: CallerEntity,
    chosen: String
) {
    writeFavoriteCategory(prefs, db, targetFav.phone, chosen)
}
