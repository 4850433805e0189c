/*
 * Changes a phone number's favorite flag through the caller DAO.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.util.FavoriteState
import com.example.util.SafeLog

/**
 * Stars or un-stars a contact through the shared FavoriteState helper.
 * Any failure is just logged.
 */
internal suspend fun setFavoriteInDatabase(
    database: WhoCallerDatabase,
    phone: String,
    isFav: Boolean,
) {
    try {
        FavoriteState.setFavoriteForPerson(database.callerDao(), phone, isFav)
    } catch (e: Exception) {
        // The exception is logged under a fixed tag and generic message, so the caller never sees
        // the failure.
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
