/*
 * Writes the backed-up theme mode, which may be null, directly to the preferences repository.
 */
package com.example.util

import com.example.data.repository.UserPreferencesRepository

suspend fun restoreThemeMode(
    repository: UserPreferencesRepository,
    backedUpThemeMode: String?
) {
    repository.setThemeMode(backedUpThemeMode ?: return)
}
