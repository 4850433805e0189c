/*
 * Empties a caller's notes by writing an empty string for that phone through the DAO.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase

import kotlinx.coroutines.CoroutineScope

suspend fun clearCallerNotes(
    context: Context,
    scope: CoroutineScope,
    phone: String,
) {
    val db = WhoCallerDatabase.getDatabase(context, scope)
    db.callerDao().updateCallerNotes(phone, "")
}
