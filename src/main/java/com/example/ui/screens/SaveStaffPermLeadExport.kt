/*
 * Suspends while the user preferences repository stores the staff lead export permission flag.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun saveStaffPermLeadExport(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setStaffPermLeadExport(enabled)
}
