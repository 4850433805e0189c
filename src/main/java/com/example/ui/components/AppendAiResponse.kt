/*
 * Finishes an AI turn by clearing the thinking flag, appending the reply to the chat list, and
 * passing the same text with the voice and speech state to speakAiResponse.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.VenomVoiceSelection

suspend fun appendAiResponse(
    messages: MutableState<List<VenomChatMessage>>,
    aiResponse: String,
    temporalMatchedContacts: List<CallerEntity>,
    isAiThinking: MutableState<Boolean>,
    context: Context,
    textToSpeech: MutableState<TextToSpeech?>,
    voice: MutableState<VoiceScreenState?>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route?>,
    voiceIsOnline: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
    isSpeaking: MutableState<Boolean>,
) {
    isAiThinking.value = false
    // A new list is assigned rather than changed in place, so the state holder gets a new value.
    // Only the first five matched contacts are kept: eight matches attach five.
    messages.value = messages.value + VenomChatMessage(
        sender = "VENOM_AI",
        text = aiResponse,
        candidateContacts = temporalMatchedContacts.take(5)
    )
    speakAiResponse(
        context = context,
        textToSpeech = textToSpeech,
        voice = voice,
        lastVoiceRoute = lastVoiceRoute,
        voiceIsOnline = voiceIsOnline,
        afterSpeech = afterSpeech,
        isSpeaking = isSpeaking,
        text = aiResponse
    )
}
