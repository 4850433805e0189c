/*
 * Connects a freshly initialised TextToSpeech engine to Compose screen state by writing into
 * MutableState objects the caller observes: the engine, the online flag, the speaking flag and the
 * voice screen state. Work runs in a fixed order (engine, background lookups, voice choice,
 * listener, screen state), so the utterance listener is attached before the screen state changes
 * phase.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the text-to-speech init callback. On success it stores the engine, loads the voice
 * options, the online flag and the saved choice in the background, picks and applies a voice,
 * hooks up the utterance listener and publishes the new screen state. Otherwise the voice
 * screen is marked unavailable.
 */
private fun onEngineReady(
    holder: VoiceEngineHolder,
    scope: CoroutineScope,
    voiceState: MutableState<VoiceScreenState>,
    engineState: MutableState<TextToSpeech?>,
    context: Context,
    voiceIsOnlineState: MutableState<Boolean>,
    isSpeakingState: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
    engine: TextToSpeech?,
    status: Int,
) {
    if (engine != null && status == TextToSpeech.SUCCESS) {
        // The engine is published at once, before any voice options load, so observers can hold it
        // while the screen state still shows its earlier phase.
        engineState.value = engine
        holder.setEngine(engine)
        scope.launch {
            // The three lookups run one after another, each hopping to the IO dispatcher and back.
            val options = withContext(Dispatchers.IO) { VenomVoiceSelection.options(engine) }
            val online = withContext(Dispatchers.IO) { VenomVoiceEngine.isOnline(context) }
            val savedChoice = withContext(Dispatchers.IO) { VenomVoiceSelection.savedChoice(context) }
            // The online flag is published even when no voice gets chosen.
            voiceIsOnlineState.value = online
            val chosen = VenomVoiceSelection.choose(
                options,
                VenomVoiceEngine.preferredLocale(),
                online,
                savedChoice,
                "en-IN",
            )
            // When nothing is chosen the engine keeps its current voice, and the screen state
            // below records savedChoice as the selection.
            if (chosen != null) {
                withContext(Dispatchers.IO) { VenomVoiceEngine.apply(engine, chosen) }
            }
            // Listener callbacks arrive on a binder thread, so state changes go back through the scope.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    scope.launch { isSpeakingState.value = true }
                }

                override fun onDone(utteranceId: String?) {
                    scope.launch {
                        isSpeakingState.value = false
                        // afterSpeech runs only after a finished utterance; onError just clears
                        // the speaking flag.
                        afterSpeech.run()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    scope.launch { isSpeakingState.value = false }
                }
            })
            // The phase depends only on the option list: an empty list gives UNAVAILABLE even
            // though the engine is stored and the listener attached.
            voiceState.value = voiceState.value.copy(
                if (options.isEmpty()) VoicePhase.UNAVAILABLE else VoicePhase.READY,
                options,
                chosen?.id ?: savedChoice,
            )
        }
        return
    }
    // Only the phase changes here; options and selection keep their earlier values.
    voiceState.value = voiceState.value.copy(VoicePhase.UNAVAILABLE)
}
