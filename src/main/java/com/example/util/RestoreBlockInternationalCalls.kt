/*
 * Passes the international-call blocking flag unchanged to the repository setter; callers must run
 * it in a coroutine.
 */
package com.example.util

import com.example.data.repository.UserPreferencesRepository

suspend fun restoreBlockInternationalCalls(
    repository: UserPreferencesRepository,
    blockInternational: Boolean
) {
    repository.setBlockInternationalCalls(blockInternational)
}
