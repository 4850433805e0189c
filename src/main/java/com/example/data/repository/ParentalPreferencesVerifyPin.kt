/*
 * Checks a candidate PIN against the stored one and waits at most three seconds for the current
 * parental session.
 */
package com.example.data.repository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun verifyPinWithTimeout(
    candidate: String,
    repository: ParentalPreferencesRepository,
): Boolean {
    // A slow or failing read counts as no stored PIN.
    val storedPin =
        runCatching { withTimeoutOrNull(3000L) {
            firstParentalSession(repository)
        }
        }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.parentPin
    // A missing stored PIN reaches verifyPin as an empty string, and verifyPin alone decides the
    // result.
    return ParentalPreferencesRepository.verifyPin(candidate, storedPin.orEmpty())
}
