/*
 * Wraps the fresh-fix lookup in a callable object that holds the context and passes it on each
 * call.
 */
package com.example.util

import android.content.Context
import android.location.Location

/**
 * Asks [WeatherService.askForAFreshFix] for a fresh live fix.
 */
class FreshPositionLookup(private val context: Context) {
    suspend operator fun invoke(): Location? {
        return WeatherService.askForAFreshFix(context)
    }
}
