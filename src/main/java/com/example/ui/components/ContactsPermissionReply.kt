/*
 * Builds the reply for a name lookup that is blocked because contacts access is missing. It writes
 * one chat line and speaks a shorter version through the shared speech path. run clears the
 * thinking flag, appends the warning, then hands the spoken text to speakAiResponse along with all
 * the shared voice state and the AfterSpeech holder, and passes its Boolean back unchanged.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.util.VenomVoiceSelection

/**
 * Replies when a contact name cannot be looked up because contacts access has
 * not been granted: appends a warning to the chat and speaks the request.
 *
 * `run()` returns the result of [speakAiResponse].
 */
class ContactsPermissionReply(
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
        val responseText = "I need permission to read your contacts before I can look up a name."
        // Assigning a new list instead of mutating the old one is what lets Compose observers of
        // messages see the added warning.
        messages.value = messages.value +
            VenomChatMessage(text = "⚠️ Venom Voice Search needs permission to read your contacts before it can look up a name. Allow contacts access, then speak again.", sender = "VENOM_AI")
        return speakAiResponse(context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking, responseText)
    }
}
