/*
 * Suspends while the user preferences repository stores the staff call telemetry permission flag.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun saveStaffPermCallTelemetry(repository: UserPreferencesRepository, enabled: Boolean) {
    repository.setStaffPermCallTelemetry(enabled)
}
