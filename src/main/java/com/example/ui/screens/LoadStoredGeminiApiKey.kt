/*
 * Reads the stored Gemini API key by delegating to readGeminiApiKey with the given preferences.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences

private suspend fun loadStoredGeminiApiKey(
    context: Context,
    preferences: SharedPreferences
): String = readGeminiApiKey(context, preferences)
