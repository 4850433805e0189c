/*
 * Saves a new custom tag. It first inserts a database row, then records the name in the matching
 * preference list. Tab 0 means a business tag, which is also synced to the cloud with its colour.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.dao.ContactTagDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CloudBusinessCrmManager

internal suspend fun addOfflineCustomTag(
    db: WhoCallerDatabase,
    formatted: String,
    userPrefs: UserPreferencesRepository,
    context: Context,
    selectedTab: MutableState<Int>,
    selectedColorHex: MutableState<String>,
) {
    val dao: ContactTagDao = db.contactTagDao()
    // A tab value of 0 maps to BUSINESS and any other value to PERSONAL, so this type always
    // agrees with the branch chosen just below.
    dao.insertTag(tag = ContactTagEntity(name = formatted, type = if (selectedTab.value == 0) TagType.BUSINESS else TagType.PERSONAL, colorHex = selectedColorHex.value, description = "Custom tag", isSystemDefault = false))
    // If the insert above throws, none of the preference or cloud steps run.
    if (selectedTab.value != 0) {
        userPrefs.addPersonalCustomTag(tag = formatted)
    } else {
        userPrefs.addBusinessCustomTag(tag = formatted)
        CloudBusinessCrmManager.syncOrgBusinessTagToCloud(context = context, tag = formatted, colorHex = selectedColorHex.value)
    }
}
