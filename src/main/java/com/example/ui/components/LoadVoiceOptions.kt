/*
 * Suspending wrapper that calls VenomVoiceEngine.optionsOf on the IO dispatcher and returns its
 * list unchanged, with no filtering or caching.
 */
package com.example.ui.components

import android.speech.tts.TextToSpeech
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the voice options offered by [engine], off the main thread. */
internal suspend fun loadVoiceOptions(engine: TextToSpeech): List<VenomVoiceSelection.Option> =
    withContext(Dispatchers.IO) {
        VenomVoiceEngine.optionsOf(engine)
    }
