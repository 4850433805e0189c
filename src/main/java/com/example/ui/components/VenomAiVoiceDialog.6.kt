/*
 * Connects Android speech recognition to the voice dialog's Compose state. startListening replaces
 * any earlier recogniser and requests free-form recognition with one result and partial results.
 * Its callbacks push readiness, loudness and partial text into shared state holders, and a final
 * non-blank transcript goes to processAiQuery with the same holders. stopListening stops the
 * recogniser that startListening last stored and resets the listening flag and sound level.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.data.model.CallLogEntity
import com.example.util.SafeLog
import com.example.util.VenomVoiceSelection
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Starts a fresh speech recogniser and routes its final result to the AI query handling.
private fun startListening(
    context: Context,
    recognizer: MutableState<SpeechRecognizer?>,
    isListening: MutableState<Boolean>,
    soundLevel: MutableFloatState,
    messages: MutableState<List<VenomChatMessage>>,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    isAiThinking: MutableState<Boolean>,
    onDirectCall: (String, String) -> Unit,
    recentCallLogs: List<CallLogEntity>,
    afterSpeech: AfterSpeech,
    textToSpeech: MutableState<TextToSpeech?>,
    voice: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route>,
    voiceIsOnline: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>
) {
    // On a device with no recognition service the user gets a notice, nothing new is created, and
    // recognizer keeps its previous value.
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        TronConsoleNotifier.notify(
            context,
            "Voice input not supported on this device"
        )
        return
    }

    try {
        // The old instance is destroyed before a new one replaces it in recognizer, so repeated
        // starts do not leave an earlier recogniser still attached to its listener.
        recognizer.value?.destroy()
        val destroyIntent = SpeechRecognizer.createSpeechRecognizer(context)

        val kDroidIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault())
            // Only the top candidate is requested, which matches the firstOrNull reads in
            // onResults and onPartialResults.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            // Partial results drive onPartialResults, so inputText shows the transcript while the
            // user is still speaking.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }

        destroyIntent.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                isListening.value = true
            }

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {
                // Normalize the level to 0.0 .. 1.0.
                val level = (rmsdB / 10.0f).coerceIn(0f, 1f)
                // For example, an rmsdB of 4.5 becomes 0.45, -2 becomes 0 and 12 becomes 1.
                soundLevel.floatValue = level
            }

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {
                isListening.value = false
            }

            override fun onError(error: Int) {
                // An error only resets the flag and level. No message is shown, and the instance
                // stays in recognizer until the next start destroys it.
                isListening.value = false
                soundLevel.floatValue = 0f
            }

            override fun onResults(results: Bundle?) {
                isListening.value = false
                soundLevel.floatValue = 0f
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // A null bundle or an empty list yields an empty string, which the blank check
                // below rejects, so no query is sent.
                val spokenText = matches?.firstOrNull() ?: ""
                if (spokenText.isNotBlank()) {
                    // Run AI query directly upon complete voice recognition
                    processAiQuery(
                        messages = messages,
                        scope = scope,
                        inputText = inputText,
                        isAiThinking = isAiThinking,
                        onDirectCall = onDirectCall,
                        context = context,
                        recentCallLogs = recentCallLogs,
                        afterSpeech = afterSpeech,
                        textToSpeech = textToSpeech,
                        voice = voice,
                        lastVoiceRoute = lastVoiceRoute,
                        voiceIsOnline = voiceIsOnline,
                        isSpeaking = isSpeaking, task = spokenText
                    )
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val partialText = matches?.firstOrNull()
                // Blank partial hypotheses are skipped so they cannot wipe text that is already
                // shown.
                if (!partialText.isNullOrBlank()) {
                    inputText.value = partialText
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        destroyIntent.startListening(kDroidIntent)
        recognizer.value = destroyIntent
        // The flag is set right away instead of waiting for onReadyForSpeech, so the UI reacts at
        // once; that callback sets it again later.
        isListening.value = true
    } catch (e: Exception) {
        // Any exception while creating or starting is logged, and the dialog is left in the
        // not-listening state.
        SafeLog.e("VenomAiDialog", "Failed to start speech recognizer", e)
        isListening.value = false
    }
}

private fun stopListening(
    recognizer: MutableState<SpeechRecognizer?>,
    isListening: MutableState<Boolean>,
    soundLevel: MutableFloatState
) {
    try {
        // Stopping ends audio capture but lets the recogniser finish what it heard, so onResults
        // can still fire and send a query after this returns.
        recognizer.value?.stopListening()
    } catch (e: Exception) {
        SafeLog.w("VenomAiDialog", "The speech recogniser could not be stopped", e)
    }
    // These resets run even when the stop call threw or no recogniser is stored.
    isListening.value = false
    soundLevel.floatValue = 0f
}
