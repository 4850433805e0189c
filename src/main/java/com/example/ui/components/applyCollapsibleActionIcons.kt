/*
 * Persists the collapsible action icons toggle exactly as given, from a coroutine, through the
 * preferences repository.
 */
package com.example.ui.components

import com.example.data.repository.UserPreferencesRepository

suspend fun applyCollapsibleActionIcons(userPrefs: UserPreferencesRepository, isChecked: Boolean) {
    userPrefs.setCollapsibleActionIconsEnabled(isChecked)
}
