/*
 * Suspends until the parental session flow emits, then returns only that first value.
 */
package com.example.data.repository

import com.example.data.model.ParentalSession

import kotlinx.coroutines.flow.first

internal suspend fun firstParentalSession(
    repository: ParentalPreferencesRepository,
): ParentalSession = repository.parentalSession.first()
