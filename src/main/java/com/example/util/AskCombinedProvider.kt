/*
 * Wraps the combined-provider lookup in a callable object that holds the context and returns its
 * result unchanged, null included.
 */
package com.example.util

import android.content.Context
import android.location.Location

/**
 * Live fix via the combined provider, asked through
 * [WeatherService.askTheCombinedProvider].
 */
class AskCombinedProvider(private val context: Context) {
    suspend operator fun invoke(): Location? {
        return WeatherService.askTheCombinedProvider(context)
    }
}
