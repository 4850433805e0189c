/*
 * Stores the world clock setting in the user preferences repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun updateWorldClockEnabled(repository: UserPreferencesRepository, isOn: Boolean) {
    repository.setWorldClockEnabled(isOn)
}
