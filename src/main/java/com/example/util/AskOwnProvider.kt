/*
 * Wraps the phone's-own-provider lookup in a callable object that holds the context and returns
 * its result unchanged, null included.
 */
package com.example.util

import android.content.Context
import android.location.Location

/**
 * Live fix via the phone's own provider, asked through
 * [WeatherService.askThePhonesOwnProvider].
 */
class AskOwnProvider(private val context: Context) {
    suspend operator fun invoke(): Location? {
        return WeatherService.askThePhonesOwnProvider(context)
    }
}
