/*
 * Wraps the remembered-position lookup in a callable object that holds the context and passes it
 * on each call.
 */
package com.example.util

import android.content.Context
import android.location.Location

/**
 * Asks [WeatherService.rememberedPosition] for the remembered position.
 */
class RememberedPositionLookup(private val context: Context) {
    suspend operator fun invoke(): Location? {
        return WeatherService.rememberedPosition(context)
    }
}
