/*
 * Suspends while the user preferences repository stores the staff GPS radar permission flag.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun saveStaffPermGpsRadar(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setStaffPermGpsRadar(enabled)
}
