/*
 * Persists the given Gemini API key by delegating to writeGeminiApiKey with the preferences.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences

private suspend fun saveGeminiApiKey(
    context: Context,
    preferences: SharedPreferences,
    key: String
) = writeGeminiApiKey(context, preferences, key)
