/*
 * Answers a voice request to place a call: with a usable number, it announces the call in the
 * transcript and by speech and calls through CallManager. If that throws, it falls back to the
 * system dialer. Otherwise it asks for a number or another name.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.example.CallManager
import com.example.util.SafeLog

import kotlin.Pair

internal suspend fun handleUserVoiceUtteranceCall(
    callNumber: String?,
    displayName: String,
    liveTranscript: MutableState<List<Pair<String, String>>>,
    context: Context,
    onEndCall: () -> Unit,
    targetNameOrDigits: String,
    isProcessing: MutableState<Boolean>,
    textToSpeech: MutableState<TextToSpeech?>,
    isTtsReady: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>
) {
    // This is cleared first, so processing ends on every branch, even when both call attempts
    // fail.
    isProcessing.value = false

    // A null or whitespace-only number, such as "  ", leads to the spoken prompt asking for a
    // number.
    if (callNumber != null && callNumber.isNotBlank()) {
        val response = "Calling $displayName now..."
        // plus builds a new list, so the state receives a new value.
        liveTranscript.value = liveTranscript.value.plus("VENOM_AI" to response)
        speakAi(textToSpeech, isTtsReady, isSpeaking, response)

        try {
            CallManager.placeOutgoingCall(context, callNumber, null, displayName)
            onEndCall()
        } catch (e: Exception) {
            SafeLog.e("VenomLiveCallScreen", "Failed to place call via CallManager", e)
            // Fall back to the system dialer when the call cannot be placed directly
            try {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$callNumber"))
                // NEW_TASK lets the dialer start even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                onEndCall()
            } catch (ex: Exception) {
                SafeLog.w("VenomLiveCallScreen", "Something in this part did not work", ex)
                val failure = "Sorry, I couldn't place the call to $displayName. Please try again."
                liveTranscript.value = liveTranscript.value.plus("VENOM_AI" to failure)
                speakAi(textToSpeech, isTtsReady, isSpeaking, failure)
            }
        }
    } else {
        val response =
            "I couldn't find $targetNameOrDigits in your contacts. Please say the number or try another name."
        liveTranscript.value = liveTranscript.value.plus("VENOM_AI" to response)
        speakAi(textToSpeech, isTtsReady, isSpeaking, response)
    }
}
