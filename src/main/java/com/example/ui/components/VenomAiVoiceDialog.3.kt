/*
 * Helpers for a voice dialog that read AI replies and voice samples aloud through a shared
 * TextToSpeech engine, with the caller owning all state as Compose MutableState objects.
 * speakAiResponse and previewVoice both pick a route with currentVoiceRoute and reapply audio
 * attributes only when it differs from lastVoiceRoute. Both store VenomVoiceEngine.speakText's
 * chunk count in AfterSpeech.remaining. chooseVoice records and persists a selection, and
 * currentChosenVoice decides which option counts as chosen.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.CallManager
import com.example.util.AudioBoostManager
import com.example.util.AudioBoostPolicy
import com.example.util.SafeLog
import com.example.util.VenomAiEngine
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The voice picked by the user, or the first available one if that id is not in the list. */
private fun currentChosenVoice(screenState: MutableState<VoiceScreenState>): VenomVoiceSelection.Option? =
    screenState.value.voices.firstOrNull { it.id == screenState.value.chosenVoiceId }
        ?: screenState.value.voices.firstOrNull()

/**
 * Speaks the AI reply out loud through the chosen voice.
 * Returns true only when at least one chunk of the reply was queued.
 */
private fun speakAiResponse(
    context: Context,
    tts: TextToSpeech?,
    screenState: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route>,
    voiceIsOnline: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
    speaking: MutableState<Boolean>,
    cleanText: String
): Boolean {
    // Each early exit returns false before anything is queued: no engine, a phase other than
    // READY, or text that cleanForSpeech reduces to blank.
    val t = tts ?: return false
    if (screenState.value.phase != VoicePhase.READY) return false
    val cleaned = cleanForSpeech(cleanText)
    if (cleaned.isBlank()) return false

    // Stays 0 unless onStarted runs before speakText returns, and the final result depends on
    // that.
    var queuedChunks = 0
    try {
        val route = currentVoiceRoute()
        // The in-call path is prepared for every reply on that route, not only when the route
        // changes.
        if (route == VenomVoiceSelection.Route.IN_CALL) {
            AudioBoostManager.prepareVoicePath(context)
        }
        // Caching the route means setAudioAttributes runs only on a change. For example, the first
        // reply during a call switches to IN_CALL attributes, and later replies in the same call
        // skip this step.
        if (lastVoiceRoute.value != route) {
            t.setAudioAttributes(VenomVoiceEngine.audioAttributes(route))
            lastVoiceRoute.value = route
        }
        // The chunk count from onStarted feeds both this function's return value and
        // afterSpeech.remaining.
        val result = VenomVoiceEngine.speakText(
            engine = t,
            requestedText = cleaned,
            availableVoices = screenState.value.voices,
            chosenVoice = currentChosenVoice(screenState),
            forceOnline = voiceIsOnline.value,
            route = route,
            tone = VenomVoiceSelection.DEFAULT_TONE,
            volume = AudioBoostPolicy.speechVolume(AudioBoostManager.isBoostActive()),
            utteranceId = "venom_ai",
            onStarted = { count ->
                queuedChunks = count
                afterSpeech.remaining = count
            }
        )
        if (result == TextToSpeech.ERROR) {
            SafeLog.e("VenomAiDialog", "The voice engine refused to speak the reply")
            return false
        }
    } catch (e: Exception) {
        // Any exception from routing or speaking also clears speaking and reports false.
        SafeLog.e("VenomAiDialog", "The reply could not be spoken", e)
        speaking.value = false
        return false
    }
    return queuedChunks != 0
}

private fun fireAfterSpeech(holder: AfterSpeech) {
    // The action is taken and the field cleared before invoking, so a second call, even one made
    // from inside the action, finds null.
    val action = holder.action
    holder.action = null // fire exactly once
    action?.invoke()
}

/** Picks the audio route for speech: the call path while a call is active, otherwise the normal one. */
private fun currentVoiceRoute(): VenomVoiceSelection.Route {
    val callActive = try {
        CallManager.isCallActive.value
    } catch (_: Exception) {
        // If the call state cannot be read, speech uses the route for no active call.
        false
    }
    // Bluetooth is always passed as not connected here.
    return VenomVoiceSelection.routeFor(
        callActive = callActive,
        bluetoothConnected = false
    )
}

/** Apply a chosen voice to the live TextToSpeech engine, and persist the choice. */
private fun chooseVoice(
    scope: CoroutineScope,
    screenState: MutableState<VoiceScreenState>,
    ttsHolder: MutableState<TextToSpeech?>,
    context: Context,
    option: VenomVoiceSelection.Option
) {
    // The UI shows the choice and closes the picker at once, before the save and the engine update
    // finish on IO.
    screenState.value = screenState.value.copy(chosenVoiceId = option.id, showVoicePicker = false)
    // Read before launching, so the job uses the engine present at selection time. With no engine,
    // the choice is only saved.
    val engine = ttsHolder.value
    scope.launch(Dispatchers.IO) {
        VenomAiEngine.saveChosenVoiceId(context, option.id)
        if (engine != null) VenomVoiceEngine.apply(engine, option, VenomVoiceSelection.DEFAULT_TONE)
    }
}

/** Speaks a short sample line in the picked voice so the user can hear it. */
private fun previewVoice(
    scope: CoroutineScope,
    ttsHolder: MutableState<TextToSpeech?>,
    screenState: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route>,
    voiceIsOnline: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
    option: VenomVoiceSelection.Option
) {
    val engine = ttsHolder.value ?: return
    if (screenState.value.phase != VoicePhase.READY) return
    scope.launch {
        // The sample voice is set on IO first, and then routing and speakText run on the scope's
        // own dispatcher.
        withContext(Dispatchers.IO) { VenomVoiceEngine.apply(engine, option, VenomVoiceSelection.DEFAULT_TONE) }
        val route = currentVoiceRoute()
        if (lastVoiceRoute.value != route) {
            engine.setAudioAttributes(VenomVoiceEngine.audioAttributes(route))
            lastVoiceRoute.value = route
        }
        VenomVoiceEngine.speakText(
            engine = engine,
            requestedText = "Hello, I am your voice helper. Anil Mehta is calling on 5550123456, " +
                "and the total is one lakh twenty-five thousand rupees.",
            availableVoices = screenState.value.voices,
            chosenVoice = option,
            forceOnline = voiceIsOnline.value,
            route = route,
            tone = VenomVoiceSelection.DEFAULT_TONE,
            volume = AudioBoostPolicy.speechVolume(AudioBoostManager.isBoostActive()),
            utteranceId = "venom_voice_preview",
            onStarted = { count ->
                afterSpeech.remaining = count
            }
        )
        // Put the engine back on the user's chosen voice once the sample is queued.
        withContext(Dispatchers.IO) {
            // With an empty voice list, currentChosenVoice gives null and the sample voice stays
            // applied.
            currentChosenVoice(screenState)?.let {
                VenomVoiceEngine.apply(engine, it, VenomVoiceSelection.DEFAULT_TONE)
            }
        }
    }
}
