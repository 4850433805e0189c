/*
 * Suspends while the user preferences repository stores the staff VenomScreening permission flag.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun saveStaffPermVenomScreening(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setStaffPermVenomScreening(enabled)
}
