/*
 * Turns an AI query that resolved to a phone call into a chat entry, a spoken acknowledgement and
 * a deferred dial. The dial is stored on afterSpeech and is fired directly when speakAiResponse
 * reports that nothing was spoken.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.util.VenomVoiceSelection

internal suspend fun processAiQueryCall(
    savedName: String?,
    digitsOnly: String,
    messages: MutableState<List<VenomChatMessage>>,
    numberToCall: String,
    afterSpeech: AfterSpeech,
    isAiThinking: MutableState<Boolean>,
    onDirectCall: (String, String) -> Unit,
    context: Context,
    textToSpeech: MutableState<TextToSpeech?>,
    voice: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route>,
    voiceIsOnline: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>
) {
    isAiThinking.value = false
    // Prefers the contact name and falls back to the raw digits. For example, a null savedName
    // with digitsOnly "12345" speaks "Calling 12345 now".
    val reply = if (savedName != null) {
        "Calling $savedName now"
    } else {
        "Calling $digitsOnly now"
    }
    // The number is shown only next to a saved name, and callName falls back to digitsOnly, so it
    // is never null.
    messages.value = messages.value + VenomChatMessage(
        role = "VENOM_AI",
        content = if (savedName != null) "📞 Calling $savedName ($numberToCall)..."
        else "📞 Calling $digitsOnly...",
        callNumber = numberToCall,
        callName = savedName ?: digitsOnly
    )

    // Arm the call so it runs once the acknowledgement has been spoken.
    afterSpeech.setAction {
        onDirectCall(numberToCall, savedName ?: digitsOnly)
    }
    // The action is set before speaking, so it is already in place whenever afterSpeech runs.
    val spoken = speakAiResponse(
        context = context,
        textToSpeech = textToSpeech,
        voice = voice,
        lastVoiceRoute = lastVoiceRoute,
        voiceIsOnline = voiceIsOnline,
        afterSpeech = afterSpeech,
        isSpeaking = isSpeaking,
        spokenText = reply
    )
    // Nothing was spoken, so run the armed call now.
    if (!spoken) fireAfterSpeech(afterSpeech)
}
