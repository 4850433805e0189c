/*
 * Keeps a live call's listen–speak loop running by watching text-to-speech playback. When an
 * utterance starts, it marks the assistant as speaking. When one finishes or fails, it clears that
 * mark and, unless the call is muted, starts voice recognition again. All state lives in shared
 * Compose MutableState holders, so the screen reads whatever these callbacks write. Every
 * constructor value is passed unchanged into startVoiceListening, which needs the full set so the
 * cycle can repeat.
 */
package com.example.ui.screens

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor only holds on to its dependencies; no state is copied, so every write goes
 * straight to the caller's MutableState holders.
 */
class VenomLiveCallSpeechListener(
    private val isSpeaking: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isMuted: MutableState<Boolean>,
    private val context: Context,
    private val mainHandler: Handler,
    private val isProcessing: MutableState<Boolean>,
    private val speechRecognizer: MutableState<SpeechRecognizer?>,
    private val isListening: MutableState<Boolean>,
    private val stoppedOnPurpose: MutableState<Boolean>,
    private val soundLevel: MutableFloatState,
    private val isCallConnected: MutableState<Boolean>,
    private val startVoiceListeningRef: Ref.ObjectRef<() -> Unit>,
    private val liveTranscript: MutableState<List<Pair<String, String>>>,
    private val onEndCall: () -> Unit,
    private val textToSpeech: MutableState<TextToSpeech?>,
    private val isTtsReady: MutableState<Boolean>,
    private val recentCallLogs: List<CallLogEntity>
) : UtteranceProgressListener() {
    /**
     * The utterance id is ignored, so any utterance played through the attached engine counts as
     * speech, and overlapping utterances share one flag.
     */
    override fun onStart(id: String?) {
        isSpeaking.value = true
    }
    override fun onDone(id: String?) {
        isSpeaking.value = false
        // While muted, speech ends without restarting recognition, so listening stays off until
        // something else starts it.
        if (!isMuted.value) {
            // Progress callbacks are not guaranteed to arrive on the main thread, and
            // SpeechRecognizer has to be driven from it, so the restart is posted to
            // Dispatchers.Main.
            coroutineScope.launch(Dispatchers.Main) {
                // Short pause before the recognizer is restarted after speech output
                delay(200)
                startVoiceListening(
                    context,
                    mainHandler,
                    isMuted,
                    isSpeaking,
                    isProcessing,
                    speechRecognizer,
                    isListening,
                    stoppedOnPurpose,
                    soundLevel,
                    coroutineScope,
                    isCallConnected,
                    startVoiceListeningRef,
                    liveTranscript,
                    onEndCall,
                    textToSpeech,
                    isTtsReady,
                    recentCallLogs
                )
            }
        }
    }
    /**
     * Only the old single-argument error callback is overridden, so failures that arrive with an
     * error code still end up here through the base class's default forwarding.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(id: String?) {
        isSpeaking.value = false
        if (!isMuted.value) {
            // Unlike onDone, recognition restarts right away with no pause when playback fails.
            coroutineScope.launch(Dispatchers.Main) {
                startVoiceListening(
                    context,
                    mainHandler,
                    isMuted,
                    isSpeaking,
                    isProcessing,
                    speechRecognizer,
                    isListening,
                    stoppedOnPurpose,
                    soundLevel,
                    coroutineScope,
                    isCallConnected,
                    startVoiceListeningRef,
                    liveTranscript,
                    onEndCall,
                    textToSpeech,
                    isTtsReady,
                    recentCallLogs
                )
            }
        }
    }
}
