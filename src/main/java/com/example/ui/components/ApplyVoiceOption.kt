package com.example.ui.components

import android.speech.tts.TextToSpeech
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection

/**
 * Applies a voice option with the default tone to the engine.
 */
internal fun applyVoiceOption(
    engine: TextToSpeech,
    chosen: VenomVoiceSelection.Option,
): Boolean = VenomVoiceEngine.apply(engine, chosen, VenomVoiceSelection.DEFAULT_TONE)
