/*
 * Builds the text-to-speech engine from the application context, so it does not hold the dialog's
 * own context. When the engine's init callback delivers the engine and its status, it launches a
 * coroutine on the given scope. That coroutine passes both, with the shared dialog state holders,
 * to onEngineReady.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.util.VenomVoiceEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates the voice engine and, once it reports its status, hands it to onEngineReady on the given scope.
 */
internal fun createVoiceEngine(
    context: Context,
    scope: CoroutineScope,
    voiceHolder: VoiceEngineHolder,
    voiceSelection: MutableState<VoiceScreenState>,
    textToSpeechState: MutableState<TextToSpeech?>,
    voiceOnline: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
) = VenomVoiceEngine.createEngine(context.applicationContext) { tts, status ->
    scope.launch {
        // onEngineReady runs inside the launched coroutine, so it follows the scope's dispatcher
        // and lifetime rather than running directly inside the engine callback.
        onEngineReady(
            voiceHolder,
            scope,
            voiceSelection,
            textToSpeechState,
            context,
            voiceOnline,
            isSpeaking,
            afterSpeech,
            tts,
            status,
        )
    }
}
