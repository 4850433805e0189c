/*
 * Stores trimmed notes for a phone number, either updating the caller row found for that phone or
 * creating a new row when none exists.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity

import kotlinx.coroutines.CoroutineScope

suspend fun saveCallerNotes(
    context: Context,
    scope: CoroutineScope,
    phone: String,
    notes: String,
    fallbackName: String,
) {
    val dao = WhoCallerDatabase.getDatabase(context, scope).callerDao()
    // The lookup is by the exact phone string; a match keeps its name and other fields, and only
    // its notes are replaced in the re-inserted copy.
    val existing = dao.getCallerByPhone(phone)
    if (existing != null) {
        dao.insertCaller(existing.copy(notes = notes.trim()))
    } else {
        // A blank or whitespace-only fallbackName, such as "  ", makes the phone itself the stored
        // name.
        dao.insertCaller(
            CallerEntity(
                phone = phone,
                name = fallbackName.ifBlank { phone },
                notes = notes.trim()
            )
        )
    }
}
