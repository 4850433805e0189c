/*
 * Supplies the VENOM voice console with a colour set and a text cleaner for speech output.
 * venomConsolePalette chooses between the tron theme tokens and a fixed set of literal colours,
 * based on WhoCallerThemeStyle.isTron(). cleanForSpeech removes symbol code points, markdown marks
 * and extra whitespace from text.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.CallManager
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.AudioBoostManager
import com.example.util.AudioBoostPolicy
import com.example.util.SafeLog
import com.example.util.VenomAiEngine
import com.example.util.VenomVoiceEngine
import com.example.util.VenomVoiceRules
import com.example.util.VenomVoiceSelection
import com.example.util.VoiceCallingHelper
import java.util.Calendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val FALLBACK_LOCALE = "en-IN"
/**
 * Two pi as a Float, one full turn in radians.
 */
private const val VENOM_TWO_PI = 6.2831855f
/**
 * Six seconds in milliseconds, kept as a Long.
 */
private const val VENOM_ENGINE_READY_TIMEOUT_MS = 6000L
/**
 * The sample mixes a name, a phone number and an amount written in words, so one spoken line
 * covers each kind of text.
 */
private const val VENOM_VOICE_PREVIEW =
    "Hello, I am your voice helper. Meera Kapoor is calling on 9000012345, and the total is one lakh twenty-five thousand rupees."

/** Resolves the active VENOM console colors from the global WhoCallerTheme style. */
@Composable
internal fun venomConsolePalette(): VenomPalette {
    /**
     * The flag is read on every call and nothing is cached here; both branches fill all nine
     * fields.
     */
    return if (WhoCallerThemeStyle.isTron()) {
        VenomPalette(
            plate = TronSurface,
            field = TronSurfaceVariant,
            accent = TronGold,
            accentBright = TronGoldBright,
            energy = TronRed,
            readout = TronText,
            readoutBody = TronTextBody,
            readoutDim = TronTextSecondary,
            hudAmber = TronAmberBright
        )
    } else {
        // Fixed ARGB literals, all fully opaque through the 0xFF prefix, used whatever the theme
        // tokens hold.
        VenomPalette(
            plate = Color(0xFF030712),
            field = Color(0xFF050914),
            accent = Color(0xFF00F5FF),
            accentBright = Color(0xFF6FF6FF),
            energy = Color(0xFFFF007A),
            readout = Color.White,
            readoutBody = Color(0xFFE2E8F0),
            readoutDim = Color(0xFF94A3B8),
            hudAmber = Color(0xFFFBBF24)
        )
    }
}

/** Strips emoji / symbols / markdown so TTS doesn't read them out loud. */
private fun cleanForSpeech(raw: String): String {
    // Removals run before the whitespace collapse so the gaps they leave merge. For example, "*Hi*
    // 📞 there" loses the phone symbol and then the asterisks, and its run of spaces becomes one,
    // giving "Hi there".
    return raw
        .replace(Regex("[\\p{So}\\p{Cn}\\p{Cs}\\p{Co}]"), "") // emoji & symbol codepoints
        .replace(Regex("[*#_`~]"), "")                        // markdown marks
        .replace("⚡", "").replace("🛡️", "").replace("📞", "")
        .replace("🎙️", "").replace("💬", "").replace("🔊", "")
        .replace(Regex("\\s+"), " ").trim()
}


/*
 * Hosts a full-screen voice assistant dialog that keeps all conversation, listening and speech
 * state in remembered holders and passes them down to the console composable and the voice picker.
 * The text-to-speech engine is built on the IO dispatcher, then stored both in a plain holder and
 * in observable state. A separate timer moves the phase to UNAVAILABLE if readiness never arrives,
 * while the greeting waits for the READY phase. Leaving composition releases the engine and any
 * pending recognizer, and the picker is drawn only while the voice state marks it open.
 */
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
            speakAiResponse(context, textToSpeech.value, voiceState, lastVoiceRoute as MutableState<VenomVoiceSelection.Route>, ttsIsOnline, afterSpeech, isTtsSpeaking, "Venom AI online. How can I help you?")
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
            { option -> previewVoice(scope, textToSpeech, voiceState, lastVoiceRoute as MutableState<VenomVoiceSelection.Route>, ttsIsOnline, afterSpeech, option) },
            { voiceState.value = voiceState.value.copy(pickerOpen = false) }
        )
    }
}


/*
 * Helpers for a voice dialog that read AI replies and voice samples aloud through a shared
 * TextToSpeech engine, with the caller owning all state as Compose MutableState objects.
 * speakAiResponse and previewVoice both pick a route with currentVoiceRoute and reapply audio
 * attributes only when it differs from lastVoiceRoute. Both store VenomVoiceEngine.speakText's
 * chunk count in AfterSpeech.remaining. chooseVoice records and persists a selection, and
 * currentChosenVoice decides which option counts as chosen.
 */
/** The voice picked by the user, or the first available one if that id is not in the list. */
internal fun currentChosenVoice(screenState: MutableState<VoiceScreenState>): VenomVoiceSelection.Option? =
    screenState.value.voices.firstOrNull { it.id == screenState.value.chosenVoiceId }
        ?: screenState.value.voices.firstOrNull()

/**
 * Speaks the AI reply out loud through the chosen voice.
 * Returns true only when at least one chunk of the reply was queued.
 */
internal fun speakAiResponse(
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

internal fun fireAfterSpeech(holder: AfterSpeech) {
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


/*
 * Connects a freshly initialised TextToSpeech engine to Compose screen state by writing into
 * MutableState objects the caller observes: the engine, the online flag, the speaking flag and the
 * voice screen state. Work runs in a fixed order (engine, background lookups, voice choice,
 * listener, screen state), so the utterance listener is attached before the screen state changes
 * phase.
 */
/**
 * Handles the text-to-speech init callback. On success it stores the engine, loads the voice
 * options, the online flag and the saved choice in the background, picks and applies a voice,
 * hooks up the utterance listener and publishes the new screen state. Otherwise the voice
 * screen is marked unavailable.
 */
internal fun onEngineReady(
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


/*
 * Routes one chat or voice query to a reply and, for call commands, to a dial action. The query is
 * echoed into the message list at once, then a background coroutine tries, in order, a direct
 * number, a phonebook name, a recorded-topic request, a fixed set of keyword answers and finally
 * the AI engine. All shared Compose state is passed in as MutableState and is written back on the
 * main dispatcher. Each path ends in exactly one reply helper, and a call path ends the coroutine
 * before the general answer is built.
 */
/**
 * Used only to spot call commands: a query counts if it equals a keyword or starts with one
 * followed by a space.
 */
private val TOPIC_KEYWORDS = listOf("call", "dial", "ring", "phone", "connect")

/**
 * Canned answers for the keyword branches below; they are returned as they are, with no engine
 * call.
 */
private val SCREENING_REPLY =
    "\uD83C\uDF99\uFE0F Venom Live Screening is standing by. " +
        "When an unknown call rings, tap '\u26A1 Venom AI' and it will answer, " +
        "write down what was said, and keep the spam out."

private const val WHATSAPP_REPLY_TEMPLATE =
    "\uD83D\uDCAC Here is a reply you can send: 'Hello! I am currently unavailable on voice. " +
        "Please leave your message and I will get back to you shortly.'"

private const val ACTIVATE_REPLY =
    "\u26A1 Venom AI is on and ready. It answers unknown callers, writes down " +
        "what they said, and keeps spam away from you."

// Handles a typed or spoken query: records the user's message, decides whether it is a direct call,
// a phonebook lookup, a call-log question or a general request, and posts the reply.
private fun processAiQuery(
    messages: MutableState<List<VenomChatMessage>>,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    isAiThinking: MutableState<Boolean>,
    onDirectCall: ((number: String, name: String?) -> Unit)?,
    context: Context,
    recentCallLogs: List<CallLogEntity>,
    afterSpeech: AfterSpeech,
    textToSpeech: MutableState<TextToSpeech?>,
    voice: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route?>,
    voiceIsOnline: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>,
    query: String,
) {
    // A blank query returns before anything is echoed, so no message is posted and the thinking
    // flag is left as it was.
    if (query.isBlank()) return

    val cleanQuery = query.trim()
    // These writes happen on the caller's thread before the launch, so the user's line appears at
    // once and is already in the list when the history is read below.
    messages.value = messages.value + VenomChatMessage(text = cleanQuery, sender = "USER")
    inputText.value = ""
    isAiThinking.value = true

    // Run the lookups and the AI request off the main thread
    scope.launch(Dispatchers.Default) {
        // ── CALLING-SPECIFIC INTERCEPTOR ──
        val command = cleanQuery.lowercase()
        val topic = VenomVoiceRules.topicFor(cleanQuery)
        // Because && binds tighter than ||, a leading or whole-word keyword always counts, while a
        // keyword in mid-sentence counts only when no record topic was found. For example, "call
        // mom" matches, and "please call mom now" matches only if topicFor returns NONE.
        val isCallCommand = TOPIC_KEYWORDS.any { command == it || command.startsWith("$it ") } ||
            TOPIC_KEYWORDS.any { command.contains(" $it ") } && topic == VenomVoiceRules.RecordTopic.NONE
        if (onDirectCall != null && isCallCommand) {
            val spokenContent = VoiceCallingHelper.normalizeSpokenQuery(cleanQuery)
            // If spokenContent is "555-0123", digitsOnly becomes "5550123" (7 chars) and every
            // char is a digit or '-', so the number is dialled directly. Fewer than 3 digits falls
            // through to a name search.
            val digitsOnly = spokenContent.replace(Regex("[^0-9+]"), "")
            val isPureNumber = spokenContent.all { it.isDigit() || it == '+' || it.isWhitespace() || it == '-' }
            if (digitsOnly.length >= 3 && isPureNumber) {
                val matchedCaller = VoicePhonebookSearch.findByNumber(context, digitsOnly)
                val resolvedName = matchedCaller?.name?.takeIf { it.isNotBlank() }
                // The dial uses the stored phonebook number when one matches, but the spoken reply
                // reads back the typed digits.
                val resolvedNumber = matchedCaller?.phone ?: digitsOnly
                withContext(Dispatchers.Main) {
                    val callSpeech = resolvedName?.let { "Calling $it at $digitsOnly." } ?: "Calling $digitsOnly."
                    // The reply is posted before the dial callback runs, so the chat shows the
                    // calling line before the call starts.
                    showReply(messages, "\uD83D\uDCDE $callSpeech", emptyList(), isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking)
                    onDirectCall.invoke(resolvedNumber, resolvedName)
                }
                return@launch
            }
            val searchResult = VoicePhonebookSearch.findMatches(context, cleanQuery)
            val matchedContacts = searchResult.contacts
            when {
                // A missing contacts permission is checked before any match count, because the
                // contact list is not meaningful without it.
                searchResult.permissionMissing -> withContext(Dispatchers.Main) { permissionNeeded(messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
                matchedContacts.size == 1 -> withContext(Dispatchers.Main) { speakContactCall(matchedContacts.first(), messages, afterSpeech, isAiThinking, onDirectCall, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, isSpeaking) }
                matchedContacts.size > 1 -> {
                    // Several matches are narrowed to those whose full name equals the spoken
                    // text, ignoring case. With "Sam" and "Samantha", saying "sam" leaves one
                    // match.
                    val strictMatches = matchedContacts.filter { it.name.equals(spokenContent, true) }
                    if (strictMatches.size == 1) {
                        withContext(Dispatchers.Main) { speakContactCall(strictMatches.first(), messages, afterSpeech, isAiThinking, onDirectCall, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, isSpeaking) }
                    } else {
                        // When zero or several exact matches remain, the user is asked to choose
                        // from the full match list, not the narrowed one.
                        withContext(Dispatchers.Main) { askWhichContact(matchedContacts, spokenContent, messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
                    }
                }
                else -> withContext(Dispatchers.Main) { noContactFound(spokenContent, messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
            }
            // Every call command stops here, even when nothing matched, so it never reaches the
            // general answer path.
            return@launch
        }
        var replyContacts: List<CallerEntity> = emptyList()
        // The last six messages, which include the query just added, are passed as sender/text
        // pairs.
        val historyContext = messages.value.takeLast(6).map { it.sender to it.text }
        val answerText = try {
            // A recognised record topic goes straight to the engine and skips all keyword
            // branches.
            if (topic != VenomVoiceRules.RecordTopic.NONE) {
                VenomAiEngine.generateLiveCallResponse(context, cleanQuery, historyContext, recentCallLogs)
            } else when {
                // Branches are tried in order and the first match wins. For example, "recent
                // contacts" lands here, while "recent calls" reaches the who-called branch.
                command.contains("created") || command.contains("added") || command.contains("yesterday") || command.contains("last week") || command.contains("last month") || (command.contains("contact") && (command.contains("recent") || command.contains("new"))) -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    val (startTimeMillis, timeLabel) = when {
                        // The "yesterday" range starts at 00:00 of the previous day and ends at
                        // 00:00 today.
                        command.contains("yesterday") -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis to "yesterday"
                        command.contains("last week") || command.contains("past week") -> {
                            // 7*24*60*60 = 604800 fits in an Int, and multiplying by 1000L gives
                            // 604,800,000 ms as a Long.
                            currentTimeMillis - (7 * 24 * 60 * 60 * 1000L) to "last week"
                        }
                        command.contains("last month") -> {
                            // 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE, so the
                            // Long literal is needed here.
                            currentTimeMillis - (30 * 24 * 60 * 60 * 1000L) to "last month"
                        }
                        else -> {
                            // Trigger words with no time phrase, such as "contacts added", fall
                            // back to a 7-day window labelled "recently".
                            currentTimeMillis - (7 * 24 * 60 * 60 * 1000L) to "recently"
                        }
                    }
                    val endTimeMillis = if (command.contains("yesterday")) Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis else currentTimeMillis
                    val contacts = VoiceCallingHelper.queryContactsByTimeRange(context, startTimeMillis, endTimeMillis)
                    // The found contacts go to showReply with the text. The text counts them all
                    // but lists only the first five names.
                    replyContacts = contacts
                    if (contacts.isNotEmpty()) {
                        "📋 Found ${contacts.size} contacts created/updated $timeLabel:\n${contacts.take(5).joinToString("\n") { "• ${it.name}" }}"
                    } else {
                        "📋 No contacts found created $timeLabel in your phonebook. You can ask for 'contacts created this month' or search by name."
                    }
                }
                command.contains("spam") || command.contains("scam") || command.contains("risk") -> {
                    val spamCount = recentCallLogs.count { it.isSpam }
                    if (spamCount > 0) {
                        "🛡️ I went through your ${recentCallLogs.size} recent calls and found $spamCount that look like spam. Venom Shield keeps them away from your dialer."
                    } else {
                        "🛡️ All ${recentCallLogs.size} recent calls look clean. Nothing in your call history has been marked as spam."
                    }
                }
                command.contains("who called") || command.contains("recent") || command.contains("summary") -> {
                    if (recentCallLogs.isEmpty()) {
                        "📞 You have no recent call logs recorded in your current session."
                    } else {
                        // The first log entry is taken as the latest call.
                        val latestCall = recentCallLogs.first()
                        val matchedContact = VoicePhonebookSearch.findByNumber(context, latestCall.phone)
                        // The name is resolved from the phonebook name, then the name stored in
                        // the log, then the fixed "an unknown number".
                        val resolvedName = matchedContact?.name?.takeIf { it.isNotBlank() }
                            ?: latestCall.callerName.takeIf { it.isNotBlank() }
                            ?: "an unknown number"
                        val callTypeLabel = latestCall.callType.name.lowercase()
                        "📞 Your most recent call was from $resolvedName ($callTypeLabel). Total calls tracked: ${recentCallLogs.size}."
                    }
                }
                command.contains("screen") || command.contains("screening") -> {
                    SCREENING_REPLY
                }
                command.contains("whatsapp") || command.contains("reply") || command.contains("message") -> {
                    WHATSAPP_REPLY_TEMPLATE
                }
                command.contains("shield") || command.contains("activate") || command.contains("venom") -> {
                    ACTIVATE_REPLY
                }
                else -> {
                    // Queries that match no keyword get the same engine call as the topic path.
                    VenomAiEngine.generateLiveCallResponse(context, cleanQuery, historyContext, recentCallLogs)
                }
            }
        } catch (exception: Exception) {
            // Any exception from any branch, whether engine or contact query, is logged and
            // replaced by a fixed apology, so a reply is always posted.
            SafeLog.e("VenomAiDialog", "Failed to generate AI response", exception)
            "\u26A1 I couldn't reach the voice helper just now. Please check your connection and try again."
        }

        // Back to the main thread to update Compose state
        withContext(Dispatchers.Main) {
            // Every non-call path ends with one showReply on the main thread, carrying the
            // contacts set in the created/added branch.
            showReply(messages, answerText, replyContacts, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking)
        }
    }
}


/*
 * Connects Android speech recognition to the voice dialog's Compose state. startListening replaces
 * any earlier recogniser and requests free-form recognition with one result and partial results.
 * Its callbacks push readiness, loudness and partial text into shared state holders, and a final
 * non-blank transcript goes to processAiQuery with the same holders. stopListening stops the
 * recogniser that startListening last stored and resets the listening flag and sound level.
 */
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
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault().toLanguageTag())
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
                        onDirectCall = { number, name -> onDirectCall(number, name.orEmpty()) },
                        context = context,
                        recentCallLogs = recentCallLogs,
                        afterSpeech = afterSpeech,
                        textToSpeech = textToSpeech,
                        voice = voice,
                        lastVoiceRoute = lastVoiceRoute,
                        voiceIsOnline = voiceIsOnline,
                        isSpeaking = isSpeaking, query = spokenText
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


/*
 * Builds the voice assistant panel as one composable that keeps all its state in remembered
 * locals: the chat messages, the typed input, the listening, speaking and thinking flags, the
 * voice screen state and a smoothed microphone level. A VenomVoiceListener captures audio and
 * pushes levels into levelSink, which the waveform reads through a lambda. A speaker from
 * rememberVenomVoiceTts pauses that listener while it talks and restarts it afterwards only when
 * shouldResume is set. The mic button calls startListening or stopListening, and the status row,
 * waveform and button all take their look from the same three flags plus voiceState.phase.
 */
// Voice assistant dialog: header, chosen voice, waveform, status line, chat history and input row.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VenomAiVoiceDialog(
    callerNumber: String,
    callerName: String? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded with a single assistant message whose id is "intro". Ids double as LazyColumn item
    // keys further down, so any message added later needs an id distinct from every other one in
    // the list.
    var messages by remember {
        mutableStateOf(
            listOf(
                VenomChatMessage(
                    id = "intro",
                    role = VenomChatRole.ASSISTANT,
                    text = "I'm here — tap the mic or type what you need.",
                    timestampMillis = System.currentTimeMillis(),
                    status = VenomChatStatus.SENT
                )
            )
        )
    }
    var inputText by remember { mutableStateOf("") }
    var isListening by remember { mutableStateOf(false) }
    var isSpeaking by remember { mutableStateOf(false) }
    var isThinking by remember { mutableStateOf(false) }
    // Holds the voice list, the selected voice id, the picker visibility flag and the phase. The
    // phase decides whether the status row shows a spinner, the getting-ready text or the
    // unavailable text.
    var voiceState by remember { mutableStateOf(VoiceScreenState()) }
    // Read only by the speaker's finish callback to decide whether capture restarts after speech
    // ends. startListening always resets it to false.
    var shouldResume by remember { mutableStateOf(false) }
    // Smoothed input level, 0 when idle. It is handed to the waveform as a lambda, so the waveform
    // reads the latest value whenever it invokes it rather than a snapshot taken here.
    var levelSink by remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    // Created once per time the dialog enters composition, with the current context, and kept
    // across recompositions so the effects below always talk to the same instance.
    val listener = remember { VenomVoiceListener(context) }
    // When speech starts, the listener is paused and isListening is cleared before isSpeaking is
    // set. This keeps the status row and mic button from showing listening and speaking at once.
    // When speech ends, isSpeaking is cleared, and listening resumes only if shouldResume is true.
    val ttsSpeaker = rememberVenomVoiceTts(
        languageOverride = Locale.US,
        onSpeechStarted = {
            listener.pause()
            isListening = false
            isSpeaking = true
        },
        onSpeechFinished = {
            isSpeaking = false
            if (shouldResume) {
                listener.resume()
                isListening = true
            }
        }
    )

    // Keyed on Unit, so the level callback is installed once. Each new level keeps the larger of
    // itself and 88% of the previous value, giving a fast rise and a slow fall. For example, a
    // stored 0.5 followed by an incoming 0.1 becomes 0.44, then about 0.39 if quiet input
    // continues.
    DisposableEffect(Unit) {
        listener.onLevelChanged = { level ->
            levelSink = level.coerceAtLeast(levelSink * 0.88f)
        }
        // Releases both the listener and the speaker when the dialog leaves composition, so
        // neither keeps holding audio resources afterwards.
        onDispose {
            listener.release()
            ttsSpeaker.release()
        }
    }

    // A second Unit-keyed effect whose only job is to stop capture when the dialog is disposed,
    // separate from the release above.
    DisposableEffect(Unit) {
        onDispose {
            listener.stop()
        }
    }

    // Looks up the voice whose id matches selectedVoiceId. If the list is empty or no id matches,
    // it returns VENOM_DEFAULT_VOICE, so the voice row always has something to show.
    fun currentChosenVoice(): VenomVoiceSelection.Option {
        return voiceState.voices.firstOrNull { it.id == voiceState.selectedVoiceId } ?: VENOM_DEFAULT_VOICE
    }

    // Returns silently when RECORD_AUDIO is not granted; no permission request is made here. It
    // also returns when the assistant is thinking, already listening or speaking, so a tap in
    // those states does nothing.
    fun startListening() {
        if (
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (isThinking || isListening || isSpeaking) return
        shouldResume = false
        // listener.start runs in the composition's scope, and isListening becomes true only after
        // it returns. Any throwable leaves the flag false, so the button and status text fall back
        // to their idle look.
        scope.launch {
            try {
                listener.start()
                isListening = true
            } catch (_: Throwable) {
                isListening = false
            }
        }
    }

    // Resets levelSink to 0 directly, so the waveform drops at once instead of decaying from the
    // last peak.
    fun stopListening() {
        listener.stop()
        isListening = false
        levelSink = 0f
    }

    // Draws one chat bubble. User messages get userAccent at 22% alpha and every other role gets
    // the panel color. Each bubble has a 12dp rounded border at 32% of the accent color.
    @Composable
    fun VenomChatMessageItem(
        message: VenomChatMessage,
        userAccent: Color,
        bubblePanel: Color,
        accent: Color,
        textColor: Color,
        modifier: Modifier = Modifier
    ) {
        val alignment = if (message.role == VenomChatRole.USER) Arrangement.End else Arrangement.Start
        val bubbleColor = if (message.role == VenomChatRole.USER) userAccent.copy(alpha = 0.22f) else bubblePanel
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = alignment
        ) {
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bubbleColor)
                    .border(BorderStroke(1.dp, accent.copy(alpha = 0.32f)), RoundedCornerShape(12.dp))
                    .padding(10.dp)
            ) {
                Text(
                    text = message.text,
                    style = TronType.body,
                    color = textColor
                )
            }
        }
    }

    val palette = LocalVenomPalette.current
    val porcelain = LocalTronReadableBody.current
    val plateColor = VenomBasalt09
    val panelColor = VenomDeepPanel
    val iconTint = TronColors.cyanPale
    val headlineColor = VenomWhite
    // On a light palette the panel uses the radiant plate with the gold and red theme colors.
    // Otherwise it uses a three-stop vertical gradient.
    val modifier = if (palette.isLight) {
        Modifier.tronRadiantPlate(18.dp, plateColor, TronGold, TronGoldBright, TronRed)
    } else {
        Modifier.background(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF060B18), Color(0xFF030712), Color(0xFF02040A))
            )
        )
    }
    // Takes 95% of the available width and 90% of the height. The background modifier is applied
    // before the 16dp padding so it covers the padded area too.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.95f)
            .fillMaxHeight(0.9f)
            .then(modifier)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            TronHudCaption(
                text = "Venom Voice Search".uppercase(),
                modifier = Modifier.weight(1f),
                color = palette.textSecondary
            )
            TronIconButton(
                onClick = onDismiss,
                icon = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(48.dp),
                tint = palette.accent
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .TronChamferSurface(
                        12.dp,
                        palette.accent.copy(alpha = 0.16f),
                        palette.accent.copy(alpha = 0.85f),
                        1.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                TronIcon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    tint = iconTint,
                    size = 22.dp
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                TronNeonText(
                    text = "\u26A1 VENOM AI",
                    color = headlineColor,
                    backColor = palette.accent,
                    family = TronType.displayName,
                    fontSize = 10.dp
                )
                Text(
                    text = "Answers unknown callers for you",
                    color = porcelain,
                    style = TronType.body
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Tapping change only sets showVoicePicker to true in a copy of voiceState, which opens the
        // voice picker below; the selected voice itself is not changed here.
        VenomVoiceRow(
            option = currentChosenVoice(),
            palette = palette,
            onClick = {
                voiceState = voiceState.copy(showVoicePicker = true)
            }
        )
        if (voiceState.showVoicePicker) {
            VenomVoicePickerDialog(
                voiceState.voices,
                voiceState.selectedVoiceId,
                { option -> voiceState = voiceState.copy(selectedVoiceId = option.id, showVoicePicker = false) },
                { },
                { voiceState = voiceState.copy(showVoicePicker = false) }
            )
        }
        Spacer(Modifier.height(12.dp))
        // Passes levelSink as a provider lambda together with the three activity flags, and the
        // waveform is fixed at 92dp tall.
        VenomConsoleWaveform(
            level = { levelSink },
            listening = isListening,
            speaking = isSpeaking,
            thinking = isThinking,
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp)
        )
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // A spinner replaces the icon while thinking or while the phase is GETTING_READY.
            // Otherwise the icon shows a mic when listening, a speaker when speaking, and a brain
            // icon in any other state.
            if (!isThinking && voiceState.phase != VoicePhase.GETTING_READY) {
                val statusIcon = when {
                    isListening -> Icons.Default.Mic
                    isSpeaking -> Icons.Default.VolumeUp
                    else -> Icons.Default.Psychology
                }
                val statusIconTint = when {
                    isListening -> palette.accentBright
                    isSpeaking -> palette.accent
                    else -> porcelain
                }
                TronIcon(imageVector = statusIcon, contentDescription = null, tint = statusIconTint, size = 18.dp)
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = palette.textSecondary,
                    strokeWidth = 2.dp
                )
            }
            Spacer(Modifier.width(8.dp))
            // Checks run in order, so listening wins over thinking and thinking wins over
            // speaking. Phase text appears only when none of the three flags is set, and the last
            // branch covers READY and any other phase.
            val statusText = when {
                isListening -> "Listening — go ahead and speak"
                isThinking -> "Thinking about that"
                isSpeaking -> "Venom is speaking"
                voiceState.phase == VoicePhase.GETTING_READY -> "Getting your voice ready…"
                voiceState.phase == VoicePhase.UNAVAILABLE ->
                    "This phone's voice isn't available right now — you can still type"
                else -> "Tap the mic or type what you need"
            }
            Text(
                text = statusText,
                style = TronType.body,
                color = when {
                    isListening -> palette.accentBright
                    isSpeaking -> palette.accent
                    // The readable body color is used only when idle and READY; every other state
                    // without a flag falls back to the secondary text color.
                    !isThinking && voiceState.phase == VoicePhase.READY -> porcelain
                    else -> palette.textSecondary
                },
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            voiceChips()
        }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the history all the height left after the fixed rows, which keeps the
        // input row pinned at the bottom of the panel.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .TronChamferSurface(
                    12.dp,
                    panelColor,
                    palette.accent.copy(alpha = 0.35f),
                    1.dp
                )
                .padding(12.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keyed by message id so items keep their identity when the list changes. Two messages
            // with the same id would break the list, because Compose requires lazy item keys to be
            // unique.
            items(messages, key = { it.id }) { message ->
                VenomChatMessageItem(
                    message = message,
                    userAccent = palette.accentBright,
                    bubblePanel = panelColor,
                    accent = palette.accent,
                    textColor = palette.textPrimary
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Single-line field whose text lives in inputText and is replaced on every edit. Its
            // trailing slot is filled by inputActions.
            OutlinedTextField(
                value = inputText,
                onValueChange = { inputText = it },
                modifier = Modifier.weight(1f),
                placeholder = {
                    Text(text = "Ask Venom AI", color = porcelain, style = TronType.body)
                },
                trailingIcon = {
                    inputActions()
                },
                singleLine = true,
                shape = AppShape.innerPanel,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = headlineColor,
                    unfocusedTextColor = palette.textPrimary,
                    focusedContainerColor = panelColor,
                    unfocusedContainerColor = panelColor,
                    focusedBorderColor = palette.accent,
                    unfocusedBorderColor = palette.accent.copy(alpha = 0.35f)
                )
            )
            // The 56dp mic button tints its fill and border brighter while listening. The same
            // isListening flag picks the icon and its content description, so all three always
            // agree.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .TronChamferSurface(
                        12.dp,
                        if (isListening) palette.accentBright.copy(alpha = 0.22f)
                        else palette.accent.copy(alpha = 0.12f),
                        if (isListening) palette.accentBright else palette.accent.copy(alpha = 0.85f),
                        1.5.dp
                    )
                    .clickable {
                        // Toggles capture. A tap while thinking or speaking reaches
                        // startListening, which ignores it because of its guard.
                        if (isListening) stopListening() else startListening()
                    },
                contentAlignment = Alignment.Center
            ) {
                TronIcon(
                    imageVector = if (isListening) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = if (isListening) "Stop listening" else "Start listening",
                    tint = if (isListening) palette.accentBright else iconTint,
                    size = 24.dp
                )
            }
        }
    }
}


/*
 * Draws pieces of a voice console: a row of quick-action chips, a send button and an animated bar
 * waveform. Chips and the button report text through the caller's send callback, so none of them
 * keeps query state. The waveform reads the level lambda and the shared breath and sweep
 * animations while drawing, and its three flags pick bar colors and motion strength.
 */
@Composable
private fun FlowRowScope.SuggestionChips(
    send: (String) -> Unit
) {
    // Chip labels keep their emoji for display; only the click handler removes it.
    val quickActions = listOf(
        "📞 Call Recent Contact",
        "🛡️ Screen Spam Risk",
        "🎙️ Live Call Screening",
        "💬 Draft WhatsApp Reply"
    )
    quickActions.forEach { action ->
        Box(
            modifier = Modifier
                .background(WhoCallerThemeStyle.filterChipContainer(false), AppShape.chip)
                .border(WhoCallerThemeStyle.filterChipBorder(false), AppShape.chip)
                .clickable {
                    // Strip the leading emoji before sending the chip text as a query.
                    val queryText = action.replace(Regex("^[^\\u0000-\\u007F]+"), "").trim()
                    // The regex drops only a leading run of non-ASCII characters, including the
                    // emoji's variation selector, so "🛡️ Screen Spam Risk" becomes "Screen Spam
                    // Risk" after trim. A label without such a prefix is sent unchanged.
                    send(queryText)
                }
                .padding(horizontal = 9.dp, vertical = 8.dp)
        ) {
            // The label shown still includes the emoji, unlike the text that is sent.
            Text(
                text = action,
                color = WhoCallerThemeStyle.filterChipContent(false),
                style = TronType.hudCaption
            )
        }
    }
}

@Composable
private fun SendIconButton(
    query: String,
    tint: Color,
    send: (String) -> Unit
) {
    // Nothing is rendered for a blank or whitespace-only query, so such a query cannot be sent
    // from here.
    if (query.isNotBlank()) {
        TronIconButton(onClick = { send(query) }, icon = Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = tint, iconSize = 18.dp)
    }
}

@Composable
private fun VenomConsoleWaveform(level: () -> Float, listening: Boolean, thinking: Boolean, speaking: Boolean, modifier: Modifier = Modifier) {
    val bars = 26
    // Fixed per-bar height profile between 0.3 and 1.0, remembered so it stays stable across
    // recompositions; bar 0 gets 0.3 + 0.7 × 0.5 = 0.65.
    val shape = remember { FloatArray(bars) { i -> 0.3f + 0.7f * (0.5f + 0.5f * sin(i * 0.62f)) } }
    val breath = rememberTronBreathState(2600)
    val sweep = rememberTronSweepState(3000)
    // When several flags are true, listening wins, then thinking, then speaking.
    val accent = when {
        listening -> TronRed
        thinking -> TronGold
        speaking -> TronAmber
        else -> TronGold.copy(alpha = 0.50f)
    }
    val accentHi = when {
        listening -> TronGoldBright
        thinking -> TronAmberBright
        speaking -> TronGoldBright
        else -> TronGoldBright.copy(alpha = 0.45f)
    }
    Box(modifier = modifier.drawBehind {
        // The gap is half a slot, so 26 bars plus 25 gaps fill the width exactly: barW = 27w/1352.
        val gap = size.width / (bars * 2f)
        val barW = (size.width - gap * (bars - 1)) / bars
        val time = sweep.value
        val pulse = breath.value
        // Reading level inside the draw lambda lets level changes trigger a redraw rather than a
        // recomposition.
        val raw = level().coerceIn(0f, 1f)
        val energy = when {
            listening -> raw
            thinking -> 0.55f + pulse * 0.35f
            speaking -> 0.35f + pulse * 0.25f
            else -> 0.20f
        }
        for (i in 0 until bars) {
            val x = i.toFloat()
            val travel = 0.5f + 0.5f * sin(((x / bars) * 2.4f + time) * (2f * PI).toFloat())
            // The height multiplies the profile, the travelling wave and the energy. At full
            // values it reaches the whole height; in the idle state (energy 0.20) it is at most
            // 0.48 of the height.
            val barH = (size.height * (0.18f + shape[i] * 0.82f) * (0.4f + travel * 0.6f) * (0.35f + energy * 0.65f)).coerceAtMost(size.height)
            val top = (size.height - barH) / 2f
            drawRect(
                color = if (shape[i] > 0.7f) accentHi else accent,
                topLeft = Offset(x * (barW + gap), top),
                size = Size(barW, barH)
            )
        }
        // A thin red baseline spans the full width under the bars.
        drawRect(
            color = TronRed.copy(alpha = 0.55f),
            topLeft = Offset(0f, size.height - 1.5f),
            size = Size(size.width, 1.5f)
        )
    })
}

/** A single tappable row showing the current voice, or a note when the phone has none. */
@Composable
private fun VenomVoiceRow(
    option: VenomVoiceSelection.Option?,
    palette: VenomPalette,
    onClick: () -> Unit,
) {
    val rowModifier = Modifier.fillMaxWidth().TronChamferSurface(
        cornerRadius = 12.dp, fill = palette.field,
        stroke = palette.accent.copy(alpha = 0.4f),
    ).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        TronIcon(Icons.Default.VolumeUp, null, tint = palette.accent, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Your voice", color = palette.readoutDim, style = TronType.hudCaption)
            Text(
                if (option == null) "This phone has no voice of its own yet"
                else "${VenomVoiceSelection.warmLabel(option)} · ${
                    VenomVoiceSelection.languageName(option)
                }",
                color = palette.readout, style = TronType.body,
            )
        }
        Spacer(Modifier.width(8.dp))
        TronIcon(Icons.Default.KeyboardArrowDown, null, tint = palette.accent, size = 20.dp)
    }
}

/** The list of voices this phone offers — tap to choose, play to hear. */
@Composable
private fun VenomVoicePickerDialog(
    options: List<VenomVoiceSelection.Option>,
    selected: String,
    onSelect: (VenomVoiceSelection.Option) -> Unit,
    onPreview: (VenomVoiceSelection.Option) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = venomConsolePalette()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp).TronChamferSurface(
            cornerRadius = 14.dp, fill = palette.panel,
            stroke = palette.accent.copy(alpha = 0.4f),
        ).padding(16.dp)) {
            Text("Your Voice", color = palette.readout, style = TronType.hudLabel)
            Spacer(Modifier.height(2.dp))
            Text(
                "This phone speaks with its own neural voices, locally. Tap a voice to choose," +
                    " the play button to hear it.",
                color = palette.readoutDim, style = TronType.hudCaption,
            )
            Spacer(Modifier.height(10.dp))
            if (options.isEmpty()) {
                Text("Your phone has no voice of its own yet.",
                    color = palette.readoutDim, style = TronType.body)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(options, key = { it.voiceName }) { option ->
                        PhoneVoiceListRow(
                            option = option, chosen = option.voiceName == selected,
                            palette = palette, onSelect = { onSelect(option) },
                            onPreview = { onPreview(option) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text("DONE", color = palette.accent, style = TronType.hudLabel,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp))
            }
        }
    }
}


/*
 * Draws one selectable voice choice and provides plain setters for Compose state holders. The row
 * picks its fill, border and check mark from `selected` and builds its text from
 * `VenomVoiceSelection`. A tap anywhere on the row calls `onSelect`, while the speaker button
 * calls `onPreview`. Each setter only assigns the value into the holder it is given.
 */
// ---------------- one voice row ----------------

@Composable
internal fun VenomVoiceOptionRow(
    option: VenomVoiceSelection.Option,
    selected: Boolean,
    palette: VenomPalette,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
) {
    // A selected row gets a 16% accent tint, and an unselected one uses the plain field colour.
    val container = if (selected)
        palette.accent.copy(alpha = 0.16f)
    else
        palette.field
    // The border is full accent when selected and 40% accent otherwise, so the selection still
    // shows against similar fills.
    val border = if (selected)
        palette.accent
    else
        palette.accent.copy(alpha = 0.4f)
    // `clickable` comes before `padding`, so the padded area inside the chamfer also takes taps.
    Row(
        modifier = TronChamferSurface(
            modifier = Modifier.fillMaxWidth(),
            cut = 12.dp,
            fill = container,
            stroke = border,
            strokeWidth = 1.dp,
        ).clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box keeps a fixed 28dp even when no check is drawn, so the labels line up across
        // selected and unselected rows.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                TronIcon(
                    vector = Icons.Default.Check,
                    contentDescription = null,
                    tint = palette.accent,
                    size = 20.dp,
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // With weight 1f the text column takes the leftover width, which keeps the preview button
        // at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = VenomVoiceSelection.warmLabel(option),
                color = palette.readout,
                style = TronType.body,
            )
            // The language name and voice note are joined with a middle dot, for example "English
            // · Warm".
            Text(
                text = "${VenomVoiceSelection.languageName(option)} · ${VenomVoiceSelection.voiceNote(option)}",
                color = palette.readoutDim,
                style = TronType.hudCaption,
            )
            Text(
                text = option.engineName,
                color = palette.readoutDim.copy(alpha = 0.7f),
                style = TronType.hudCaption,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The nested button handles its own tap with `onPreview`, so hearing a voice does not
        // select it.
        TronIconButton(
            onClick = onPreview,
            icon = Icons.Default.VolumeUp,
            contentDescription = "Hear this voice",
            contentTint = palette.accent,
            size = 20.dp,
        )
    }
}

// -- small Compose state setters -----------------------

private fun setWaveLevel(holder: MutableFloatState, value: Float) {
    holder.floatValue = value
}

/**
 * Passing null only drops the reference, because nothing here calls `destroy` on the old
 * recognizer.
 */
private fun setRecognizer(holder: MutableState<SpeechRecognizer?>, value: SpeechRecognizer?) {
    holder.value = value
}

private fun setSpeech(holder: MutableState<TextToSpeech?>, value: TextToSpeech?) {
    // Replacing the engine here does not call `shutdown` on the previous `TextToSpeech`.
    holder.value = value
}

private fun setScreenState(holder: MutableState<VoiceScreenState>, value: VoiceScreenState) {
    holder.value = value
}

private fun setRoute(holder: MutableState<VenomVoiceSelection.Route?>, value: VenomVoiceSelection.Route?) {
    holder.value = value
}

private fun setTranscript(holder: MutableState<String>, value: String) {
    holder.value = value
}
