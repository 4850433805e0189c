/*
 * Stores whether the work mode header is enabled, through the repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun updateWorkModeHeaderEnabled(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setWorkModeHeaderEnabled(enabled)
}
