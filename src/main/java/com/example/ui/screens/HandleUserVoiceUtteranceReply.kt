/*
 * Gives a plain reply. It ends the processing state, adds the reply to the transcript under
 * VENOM_AI, and speaks it through speakAi using the shared TTS state.
 */
package com.example.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import kotlin.Pair

private suspend fun handleUserVoiceUtteranceReply(
    liveTranscript: MutableState<List<Pair<String, String>>>,
    response: String,
    isProcessing: MutableState<Boolean>,
    textToSpeech: MutableState<TextToSpeech?>,
    isTtsReady: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>
) {
    isProcessing.value = false
    liveTranscript.value = liveTranscript.value.plus("VENOM_AI" to response)
    speakAi(textToSpeech, isTtsReady, isSpeaking, response)
}
