/*
 * Writes the backed-up auto-block flag directly to the preferences repository, replacing the
 * current value.
 */
package com.example.util

import com.example.data.repository.UserPreferencesRepository

suspend fun restoreAutoBlock(
    repository: UserPreferencesRepository,
    backedUpAutoBlock: Boolean
) {
    repository.setAutoBlockEnabled(backedUpAutoBlock)
}
