/*
 * Builds the reply for a call to a single chosen contact, so the dial comes after the announcement
 * rather than during it. run clears the thinking flag, appends a chat entry that carries the phone
 * and name as a tap action, stores the dial in the shared AfterSpeech holder, and then speaks. If
 * speakAiResponse returns false, the same holder goes to fireAfterSpeech.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.VenomVoiceSelection

/**
 * Announces the call to the best-matching contact: appends a chat message with
 * the dial action, arms [AfterSpeech] to place the call once the line has been
 * spoken, and places it right away when the line is not spoken.
 */
class DirectCallReplyOne(
    private val bestMatch: CallerEntity,
    private val messages: MutableState<List<VenomChatMessage>>,
    private val afterSpeech: AfterSpeech,
    private val isAiThinking: MutableState<Boolean>,
    private val onDirectCall: (String, String) -> Unit,
    private val context: Context,
    private val textToSpeech: MutableState<TextToSpeech?>,
    private val voice: MutableState<VoiceScreenState>,
    private val lastVoiceRoute: MutableState<VenomVoiceSelection.Route?>,
    private val voiceIsOnline: MutableState<Boolean>,
    private val isSpeaking: MutableState<Boolean>,
) {
    fun run() {
        isAiThinking.value = false
        // The spoken line carries only the name, while the chat text below also shows the number,
        // so a contact named Ana is spoken as Calling Ana now but shown with her phone in
        // brackets.
        val line = "Calling ${bestMatch.name} now"
        messages.value = messages.value +
            VenomChatMessage(
                text = "📞 Calling ${bestMatch.name} (${bestMatch.phone})...",
                sender = "VENOM_AI",
                actionPhone = bestMatch.phone,
                actionName = bestMatch.name,
            )
        // Any action left in the holder by an earlier reply is replaced here, and it is set before
        // speaking so the holder already carries the dial when speakAiResponse receives it.
        afterSpeech.action = { onDirectCall(bestMatch.phone, bestMatch.name) } // dial the number only once the Voice AI has spoken the line
        val speechAttempted = speakAiResponse(context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking, line)
        if (!speechAttempted) fireAfterSpeech(afterSpeech) // nothing spoken: place the call right away
    }
}
