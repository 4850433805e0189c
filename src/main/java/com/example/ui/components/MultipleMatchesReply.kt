/*
 * Builds the reply for an ambiguous spoken name by showing the candidates in the chat and speaking
 * how many there are. run clears the thinking flag, appends one message whose matches list holds
 * the call choices, then returns the Boolean from speakAiResponse. No action is assigned to
 * AfterSpeech here, so nothing is dialed as part of this reply.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.VenomVoiceSelection

/**
 * Replies when several phonebook contacts match the spoken name: appends a
 * chat message listing up to 5 of them to tap and call, and speaks how many
 * matched.
 *
 * `run()` returns the result of [speakAiResponse].
 */
class MultipleMatchesReply(
    private val matches: List<CallerEntity>,
    private val target: String,
    private val messages: MutableState<List<VenomChatMessage>>,
    private val isAiThinking: MutableState<Boolean>,
    private val context: Context,
    private val textToSpeech: MutableState<TextToSpeech?>,
    private val voice: MutableState<VoiceScreenState>,
    private val lastVoiceRoute: MutableState<VenomVoiceSelection.Route?>,
    private val voiceIsOnline: MutableState<Boolean>,
    private val afterSpeech: AfterSpeech,
    private val isSpeaking: MutableState<Boolean>,
) {
    fun run(): Boolean {
        isAiThinking.value = false
        // The count uses the full list while the message keeps only the first five. So 8 matches
        // are announced as 8 but only 5 are listed, and an empty list would be announced as 0 with
        // nothing to tap.
        val responseText = "I found ${matches.size} contacts in your phonebook matching $target. Please select who to call."
        messages.value = messages.value + VenomChatMessage(
            text = "📞 Found ${matches.size} contacts in your phonebook matching \"$target\". Tap to call:",
            sender = "VENOM_AI",
            matches = matches.take(5)
        )
        return speakAiResponse(context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking, responseText)
    }
}
