/*
 * Saves a favorite category choice, possibly null, for a picker target by passing its phone to
 * writeFavoriteCategory together with both stores.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.FavoritePickerTarget
import com.example.ui.components.writeFavoriteCategory

/** Saves the chosen category for the target's phone through the preferences repository and the database. */
internal suspend fun saveFavoriteCategory(
    prefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    target: FavoritePickerTarget,
    chosen: String?,
) {
    writeFavoriteCategory(prefs, db, target.phone, chosen)
}
