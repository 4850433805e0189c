/*
 * Stores the call action drawer toggle in user preferences and must run in a coroutine.
 */
package com.example.ui.components

import com.example.data.repository.UserPreferencesRepository

suspend fun applyCallActionDrawerVisibility(userPrefs: UserPreferencesRepository, isChecked: Boolean) {
    userPrefs.setCallActionDrawerEnabled(isChecked)
}
