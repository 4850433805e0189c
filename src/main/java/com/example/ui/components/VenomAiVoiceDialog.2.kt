/*
 * Hosts a full-screen voice assistant dialog that keeps all conversation, listening and speech
 * state in remembered holders and passes them down to the console composable and the voice picker.
 * The text-to-speech engine is built on the IO dispatcher, then stored both in a plain holder and
 * in observable state. A separate timer moves the phase to UNAVAILABLE if readiness never arrives,
 * while the greeting waits for the READY phase. Leaving composition releases the engine and any
 * pending recognizer, and the picker is drawn only while the voice state marks it open.
 */
package com.example.ui.components

import android.content.Context
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Builds the dialog's state holders, starts its side effects (voice engine setup, readiness
 * timeout, greeting, auto-scroll and cleanup) and draws the dialog with its voice picker.
 */
@Composable
fun VenomAiVoiceDialog(
    onDismissRequest: () -> Unit,
    onCommand: ((String, String) -> Unit)? = null,
    callLogs: List<CallLogEntity> = emptyList(),
    callers: List<CallerEntity> = emptyList()
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val isListening = remember { mutableStateOf(false) }
    val audioEnergy = remember { mutableFloatStateOf(0f) }
    // Holds a recognizer that is still starting, or null when there is none; the dispose step
    // hands whatever is stored here to releaseVoiceEngine.
    val pendingVoiceStart = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val textToSpeech = remember { mutableStateOf<TextToSpeech?>(null) }
    val voiceState = remember { mutableStateOf(VoiceScreenState()) }
    val lastVoiceRoute = remember { mutableStateOf<VenomVoiceSelection.Route?>(null) }
    val isTtsSpeaking = remember { mutableStateOf(false) }
    // Guards the spoken intro so it is said only once per dialog instance.
    val greetingSpoken = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val isProcessing = remember { mutableStateOf(false) }
    val ttsIsOnline = remember { mutableStateOf(false) }
    // Both helpers are remembered so the engine callbacks, the speech calls and the dispose step
    // all share the same instances across recompositions.
    val afterSpeech = remember { AfterSpeech() }
    val voiceEngine = remember { VoiceEngineHolder() }

    // Seeding one message means the list is never empty at first, so the auto-scroll effect
    // already has index 0 to target.
    val messages = remember { mutableStateOf(listOf(
        VenomChatMessage(role = "VENOM_AI", text = "⚡ Venom AI online. I am your real-time call & voice guardian. Speak a command like 'Call Dad', 'Screen recent calls', or 'Analyze spam'.")
    )) }

    // Smooth auto-scroll to bottom when message count changes
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) {
            // The last index is size minus one; for example, three messages scroll to index 2, and
            // the guard above keeps an empty list from asking for index -1.
            listState.animateScrollToItem(messages.value.size - 1)
        }
    }

    // Builds the text-to-speech engine off the main thread, then hands it to the holder and state.
    LaunchedEffect(Unit) {
        val engine = withContext(Dispatchers.IO) {
            createVoiceEngine(context, scope, voiceEngine, voiceState, textToSpeech, ttsIsOnline, isTtsSpeaking, afterSpeech)
        }
        // The holder copy is what the dispose step releases, while the state copy is what speech,
        // preview and voice-choice calls read.
        voiceEngine.engine = engine
        textToSpeech.value = engine
    }

    // Marks the voice as unavailable if the engine is still getting ready after six seconds.
    LaunchedEffect(Unit) {
        delay(6000L)
        // Only GETTING_READY is overwritten, so a READY or other phase reached before the six
        // seconds end is left alone.
        if (voiceState.value.phase == VoicePhase.GETTING_READY) {
            voiceState.value = voiceState.value.copy(phase = VoicePhase.UNAVAILABLE)
        }
    }

    DisposableEffect(Unit) {
        // The pending recognizer is read at dispose time, not at setup, so the one current when
        // the dialog closes is the one released.
        onDispose { releaseVoiceEngine(voiceEngine, pendingVoiceStart.value) }
    }

    // Speaks the intro the first time the engine reports ready.
    LaunchedEffect(voiceState.value.phase) {
        // This effect re-runs on every phase change, so the flag keeps a second greeting from
        // playing if the phase returns to READY.
        if (voiceState.value.phase == VoicePhase.READY && !greetingSpoken.value) {
            greetingSpoken.value = true
            speakAiResponse(context, textToSpeech, voiceState, lastVoiceRoute, ttsIsOnline, afterSpeech, isTtsSpeaking, "Venom AI online. How can I help you?")
        }
    }

    val style = venomConsolePalette()
    val plate = style.plate
    val field = style.field
    val accent = style.accent
    val accentBright = style.accentBright
    val energy = style.energy
    val readout = style.readout
    val readoutBody = style.readoutBody
    val readoutDim = style.readoutDim
    val hudAmber = style.hudAmber
    val isTron = WhoCallerThemeStyle.isTron()

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // All arguments are positional, so their order has to match the console's parameter list
        // exactly.
        VenomAiVoiceConsole(
            isTron, plate, style, field, accent, listState, energy, readoutBody, onCommand, hudAmber,
            onDismissRequest, accentBright, readout, readoutDim, voiceState, audioEnergy, isListening,
            isTtsSpeaking, isProcessing, callLogs, scope, context, afterSpeech, messages, inputText,
            textToSpeech, lastVoiceRoute, ttsIsOnline, pendingVoiceStart
        )
    }

    if (voiceState.value.pickerOpen) {
        // Choosing and previewing work on the shared voice state and engine, while dismissing only
        // clears pickerOpen, which hides this picker on the next recomposition.
        VenomVoicePickerDialog(
            voiceState.value.voices,
            voiceState.value.chosenVoiceId,
            { option -> chooseVoice(scope, voiceState, textToSpeech, context, option) },
            { option -> previewVoice(scope, textToSpeech, voiceState, lastVoiceRoute, ttsIsOnline, afterSpeech, option) },
            { voiceState.value = voiceState.value.copy(pickerOpen = false) }
        )
    }
}
