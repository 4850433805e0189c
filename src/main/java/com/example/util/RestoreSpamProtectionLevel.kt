/*
 * Passes the spam level string unchanged to the repository setter; callers must run it in a
 * coroutine.
 */
package com.example.util

import com.example.data.repository.UserPreferencesRepository

suspend fun restoreSpamProtectionLevel(
    repository: UserPreferencesRepository,
    spamLevel: String
) {
    repository.setSpamProtectionLevel(spamLevel)
}
