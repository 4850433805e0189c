/*
 * Marks or unmarks a phone number as a favorite through FavoriteState with the caller DAO, and
 * logs exceptions instead of rethrowing them.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.util.FavoriteState
import com.example.util.SafeLog

internal suspend fun setFavorite(db: WhoCallerDatabase, targetPhone: String, isFav: Boolean) {
    try {
        FavoriteState.setFavoriteForPerson(db.callerDao(), targetPhone, isFav)
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
