/*
 * Stores whether the family section appears in the header, through the repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun updateFamilyVisibleInHeader(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setFamilyVisibleInHeader(enabled)
}
