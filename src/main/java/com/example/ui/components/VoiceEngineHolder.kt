/*
 * Holds one shared TextToSpeech engine reference; null means no engine is set.
 */
package com.example.ui.components

import android.speech.tts.TextToSpeech

/**
 * Shared, thread-visible reference to the TextToSpeech engine.
 */
internal class VoiceEngineHolder {
    @Volatile var engine: TextToSpeech? = null
}
