/*
 * Bridges text-to-speech progress callbacks into Compose state. Each callback does its work inside
 * a coroutine launched on the supplied scope, not in the callback itself. Start raises isSpeaking,
 * while done and error both receive afterSpeech, so any queued follow-up is handled either way.
 */
package com.example.ui.components

import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks a VENOM AI utterance: marks speech as started, and hands completion or
 * failure to `speechDone` / `speechError` on [scope].
 */
internal class SpeechProgressListener(
    private val scope: CoroutineScope,
    private val isSpeaking: MutableState<Boolean>,
    private val afterSpeech: AfterSpeech
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        // utteranceId is ignored, so any utterance on the engine raises isSpeaking.
        scope.launch { isSpeaking.value = true }
    }

    override fun onDone(utteranceId: String?) {
        scope.launch { afterSpeechDone(afterSpeech, isSpeaking) }
    }

    override fun onError(utteranceId: String?) {
        scope.launch { afterSpeechError(isSpeaking, afterSpeech) }
    }
}
