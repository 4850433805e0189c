package com.example.ui.components

import android.content.Context
import com.example.util.VenomAiEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores the user's saved voice choice. */
internal suspend fun loadSavedChoice(context: Context): String? =
    withContext(Dispatchers.IO) { VenomAiEngine.loadChosenVoiceId(context) }
