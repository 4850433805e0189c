/*
 * Builds the reply for dialing one chosen contact, with the call held back until the announcement
 * has played. run clears the thinking flag, adds a chat entry whose actionPhone and actionName
 * allow the call to be tapped, puts the dial into the shared AfterSpeech holder, and then speaks
 * the line. If speakAiResponse returns false, run hands the holder to fireAfterSpeech.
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
class DirectCallReplyTwo(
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
        // Only the name is spoken; the chat text below adds the phone in brackets, so the screen
        // shows more than the user hears.
        val line = "Calling ${bestMatch.name} now"
        messages.value = messages.value +
            VenomChatMessage(
                text = "📞 Calling ${bestMatch.name} (${bestMatch.phone})...",
                sender = "VENOM_AI",
                actionPhone = bestMatch.phone,
                actionName = bestMatch.name,
            )
        // This overwrites whatever action an earlier reply left in the shared holder, and it is
        // set before speaking so the holder already carries the dial when speakAiResponse receives
        // it.
        afterSpeech.action = { onDirectCall(bestMatch.phone, bestMatch.name) } // dial the number only once the Voice AI has spoken the line
        val speechAttempted = speakAiResponse(context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking, line)
        if (!speechAttempted) fireAfterSpeech(afterSpeech) // nothing spoken: place the call right away
    }
}
