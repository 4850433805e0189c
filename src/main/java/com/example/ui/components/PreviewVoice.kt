/*
 * Switches the engine's voice on the IO dispatcher and does not itself speak anything.
 */
package com.example.ui.components

import android.speech.tts.TextToSpeech
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes [engine] to [option] at the default tone so the user can hear the selected
 * voice. Returns whether the voice was applied.
 */
internal suspend fun previewVoice(engine: TextToSpeech, option: VenomVoiceSelection.Option): Boolean =
    withContext(Dispatchers.IO) {
        // The tone is always DEFAULT_TONE, and apply's Boolean is returned unchanged.
        VenomVoiceEngine.apply(engine, option, VenomVoiceSelection.DEFAULT_TONE)
    }
