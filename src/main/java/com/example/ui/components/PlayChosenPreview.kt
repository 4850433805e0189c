/*
 * Pushes the voice chosen in the screen state onto the engine at the default tone. Unlike
 * previewVoice, it runs on the caller's dispatcher.
 */
package com.example.ui.components

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection

/** Re-applies the currently chosen voice at the default tone. */
internal suspend fun playChosenPreview(
    voice: MutableState<VoiceScreenState>,
    engine: TextToSpeech
) {
    // When no voice is chosen, the function returns without touching the engine.
    val option = currentChosenVoice(voice) ?: return
    VenomVoiceEngine.apply(engine, option, VenomVoiceSelection.DEFAULT_TONE)
}
