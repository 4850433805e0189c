/*
 * Waits 1.2 seconds, then calls startVoiceListening with every argument it received. It passes the
 * same state holders, so any changes startVoiceListening makes are visible to the caller. The
 * function must be called from a coroutine, because it suspends during the wait.
 */
package com.example.ui.screens

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

import kotlin.Pair
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Suppress("LongParameterList")
suspend fun restartVoiceListeningAfterDelay(
    context: Context,
    mainHandler: Handler,
    isMuted: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    isListening: MutableState<Boolean>,
    stoppedOnPurpose: MutableState<Boolean>,
    soundLevel: MutableFloatState,
    coroutineScope: CoroutineScope,
    isCallConnected: MutableState<Boolean>,
    startVoiceListeningRef: Ref.ObjectRef<(() -> Unit)?>,
    liveTranscript: MutableState<List<Pair<String, String>>>,
    onEndCall: () -> Unit,
    textToSpeech: MutableState<TextToSpeech?>,
    isTtsReady: MutableState<Boolean>,
    recentCallLogs: List<CallLogEntity>,
) {
    // The delay is cancellable. If the coroutine is cancelled during these 1200 ms, the call below
    // never runs.
    delay(1200)
    // The arguments are positional, so their order must stay in step with startVoiceListening's
    // parameter list.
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
        recentCallLogs,
    )
}
