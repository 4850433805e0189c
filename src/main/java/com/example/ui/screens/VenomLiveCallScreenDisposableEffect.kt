/*
 * Cleans up when the screen's effect is disposed. It destroys the speech recognizer, then stops
 * and shuts down the TTS engine held in the shared reference.
 */
package com.example.ui.screens

import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.SafeLog

import kotlin.jvm.internal.Ref

private class VenomLiveCallScreenDisposableEffect(
    val ttsInstance: Ref.ObjectRef<TextToSpeech?>,
    private val speechRecognizerState: MutableState<SpeechRecognizer?>
) : DisposableEffectResult {

    override fun dispose() {
        // All three calls share one try block, so a throw from destroy skips stop and shutdown.
        try {
            speechRecognizerState.value?.destroy()
            ttsInstance.element?.stop()
            ttsInstance.element?.shutdown()
        } catch (e: Exception) {
            SafeLog.w("VenomLiveCallScreen", "Something in this part did not work", e)
        }
    }
}
