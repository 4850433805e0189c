/*
 * Tears down voice resources when the owning composable leaves composition. It destroys and clears
 * the speech recognizer first, then stops and shuts down the engine taken from the shared holder.
 * Each step catches and logs its own exceptions, so a failure in one still lets the other run.
 */
package com.example.ui.components

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog

/**
 * Releases the speech recognizer and the voice engine when the dialog leaves composition.
 */
internal class VoiceDisposeEffect(
    private val voiceHolder: VoiceEngineHolder,
    private val speechRecognizerState: MutableState<SpeechRecognizer?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            speechRecognizerState.value?.destroy()
            // Clearing the state keeps later code from reaching the destroyed recognizer.
            speechRecognizerState.value = null
        } catch (e: Exception) {
            SafeLog.w("VenomAiDialog", "The voice helper could not be closed", e)
        }
        val engine = voiceHolder.engine
        // The holder is emptied before shutdown, so a second dispose skips the engine even if stop
        // or shutdown throws.
        voiceHolder.engine = null
        if (engine != null) {
            try {
                engine.stop()
                engine.shutdown()
            } catch (e: Exception) {
                SafeLog.w("VenomAiDialog", "The voice engine could not be closed", e)
            }
        }
    }
}
