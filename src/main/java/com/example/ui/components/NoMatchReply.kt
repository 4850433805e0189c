/*
 * Builds the reply for a spoken name with no phonebook hit. run clears the thinking flag, appends
 * a short warning that names the target, and passes a longer spoken prompt asking for a number or
 * another name to speakAiResponse. It returns that Boolean unchanged.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.util.VenomVoiceSelection

/**
 * Replies when no phonebook contact matches the spoken name: appends a chat
 * message naming the missed target and asks the user to say the number or
 * try another name.
 *
 * `run()` returns the result of [speakAiResponse].
 */
class NoMatchReply(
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
        // target is inserted as given in both texts, quoted in the chat line and unquoted when
        // spoken, so Sam is shown as Couldn't find "Sam" on screen.
        val responseText = "I couldn't find $target in your phonebook. Please say the number or try another name."
        messages.value = messages.value + VenomChatMessage(
            text = "⚠️ Couldn't find \"$target\" in your phonebook.",
            sender = "VENOM_AI"
        )
        return speakAiResponse(context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking, responseText)
    }
}
