/*
 * Releases the shared speech recogniser when the disposable effect that returns this object leaves
 * the composition, stopping listening before destroying it; a null recogniser skips both calls.
 */
package com.example.ui.components

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog

class SpeechRecognizerDisposer(
    private val recognizerState: MutableState<SpeechRecognizer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop and destroy the recogniser; a failure here is only logged.
        try {
            recognizerState.value?.stopListening()
            recognizerState.value?.destroy()
        } catch (e: Exception) {
            SafeLog.w("VoiceSearchDialog", "The speech recogniser could not be closed", e)
        }
    }
}
