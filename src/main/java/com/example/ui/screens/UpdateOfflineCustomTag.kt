/*
 * Saves an edited tag by copying the current entity with the new name f and the edited colour. All
 * other fields are kept, so the update targets the same row.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.dao.ContactTagDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity

internal suspend fun updateOfflineCustomTag(
    db: WhoCallerDatabase,
    currentTag: ContactTagEntity,
    f: String,
    editedColorHex: MutableState<String>,
) {
    val dao: ContactTagDao = db.contactTagDao()
    dao.updateTag(currentTag.copy(name = f, colorHex = getEditedColorHex(editedColorHex = editedColorHex)))
}

private fun getEditedColorHex(editedColorHex: MutableState<String>): String = editedColorHex.value
