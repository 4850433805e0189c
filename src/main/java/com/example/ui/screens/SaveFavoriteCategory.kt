/*
 * Stores the chosen favorite category for the picker target's phone number by passing the
 * preferences and database to writeFavoriteCategory.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.FavoritePickerTarget
import com.example.ui.components.writeFavoriteCategory
import com.example.data.model.CallerEntity

suspend fun saveFavoriteCategory(prefs: UserPreferencesRepository, db: WhoCallerDatabase, target: FavoritePickerTarget, chosen: String) {
    writeFavoriteCategory(prefs, db, target.phone, chosen)
}

/*
 * Saves the chosen category for a favorite by handing its phone number, the preferences repository
 * and the database to writeFavoriteCategory.
 */
private suspend fun saveFavoriteCategory(
    prefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    targetFav: CallerEntity,
    chosen: String
) {
    writeFavoriteCategory(prefs, db, targetFav.phone, chosen)
}
