/*
 * Runs a simulated voice call with an AI assistant: after a short ringing phase it connects,
 * counts call seconds, speaks a greeting through TextToSpeech and then alternates between
 * listening with SpeechRecognizer and speaking replies. Each recognized utterance goes to
 * handleUserVoiceUtterance. That helper either dials a contact for spoken "call", "dial", "ring"
 * or "phone" commands, or asks VenomAiEngine for a reply that is appended to the transcript and
 * spoken. The end of each spoken utterance restarts listening, and the flags isSpeaking,
 * isProcessing and isMuted gate every restart so the recognizer is not started while the assistant
 * talks or thinks. The composable owns the TTS engine and the recognizer and releases both when it
 * leaves composition.
 */
package com.example.ui.screens

import kotlinx.coroutines.flow.first
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.ui.components.TronIconButton
import com.example.ui.components.TronIcon
import com.example.ui.components.TronPulseIndicator
import com.example.ui.components.TronNeonActionPill
import com.example.ui.components.tronRadiantPlate
import com.example.ui.components.rememberTronFloat
import com.example.ui.components.rememberTronBreathState
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.SafeLog
import com.example.util.VenomAiEngine
import com.example.util.VoiceCallingHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onEndCall is invoked by the END CALL pill and after a contact call intent has been launched.
 * recentCallLogs is passed unchanged to VenomAiEngine for every AI reply, and onOpenSettings is
 * wired only to the gear button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VenomLiveCallScreen(
    onEndCall: () -> Unit,
    onOpenSettings: () -> Unit,
    recentCallLogs: List<CallLogEntity> = emptyList(),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val conversationListState = rememberLazyListState()

    // Call timer state
    var callDurationSeconds by remember { mutableIntStateOf(0) }
    // isRinging and isCallConnected are flipped together exactly once, by the connect effect 600
    // ms after first composition; until then the header shows the ringing label and recognizer
    // errors do not trigger a restart.
    var isRinging by remember { mutableStateOf(true) }
    var isCallConnected by remember { mutableStateOf(false) }

    // Speech and AI speaking states
    var isListening by remember { mutableStateOf(false) }
    // Set right before an intentional cancel() so the error it may cause is not treated as a failure.
    var stoppedOnPurpose by remember { mutableStateOf(false) }
    // isSpeaking stays true from speakAi until the utterance progress listener reports done or
    // error; isProcessing stays true from the moment an utterance is accepted until its reply or
    // call message is appended. Either one makes startVoiceListening return early.
    var isSpeaking by remember { mutableStateOf(false) }
    var isProcessing by remember { mutableStateOf(false) }
    var isMuted by remember { mutableStateOf(false) }

    // Speaker output routing state
    var isSpeakerOn by remember { mutableStateOf(true) }

    // Drives the alpha of the orb rings; 0.15 is the resting value restored after every recognizer
    // result or error.
    var soundLevel by remember { mutableFloatStateOf(0.15f) }
    // Held in Compose state so the helpers and the dispose block see the engine instance created
    // inside the DisposableEffect below.
    var textToSpeech by remember { mutableStateOf<TextToSpeech?>(null) }
    // Stays null until the first successful listen attempt creates the recognizer, so dispose may
    // find nothing to destroy.
    var speechRecognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }
    var isTtsReady by remember { mutableStateOf(false) }

    // Main-looper handler used only to defer startListening until after the preceding cancel()
    // call has returned.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Conversation transcript
    val liveTranscript = remember {
        // Each entry is (speaker tag, text); only the "USER" tag is right-aligned and colored
        // differently in the list below, so "VENOM_AI" and "SYSTEM" lines look alike. This first
        // entry is visible only while ringing, because the connect effect replaces the whole list.
        mutableStateOf<List<Pair<String, String>>>(listOf("VENOM_AI" to "Hey! How's your day going?"))
    }
    // Loaded once for the lifetime of this composition; userName personalizes the greeting and
    // persona is shown in the header pill.
    val config = remember { VenomAiEngine.loadConfig(context) }

    // handleUserVoiceUtterance is declared before startVoiceListening and cannot name it directly,
    // so it calls through this variable. It is a plain local, reassigned to startVoiceListening on
    // every recomposition before any callback can run.
    var startVoiceListeningRef: (() -> Unit)? = null

    // ── Helper: speak AI reply ──────────────────────────────────────────────────
    fun speakAi(text: String) {
        // Returns without touching isSpeaking when the engine is absent or not ready, so after a
        // failed TTS init no done callback fires and listening must be started from the orb or the
        // mute toggle.
        val tts = textToSpeech
        if (tts == null || !isTtsReady) return
        // Strip emoji/symbol characters and markdown markers before speaking.
        val cleanTextToSpeak = text
            .replace(Regex("[\\p{So}\\p{Cn}\\p{Cs}\\p{Co}]"), "")
            .replace(Regex("[*#_`~]"), "")
            .replace("⚡", "")
            .replace("🛡️", "")
            .replace("📞", "")
            .replace("🎙️", "")
            .replace("💬", "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Text made only of emoji and markup, e.g. "⚡ **", cleans to an empty string and is
        // dropped here; a mixed input such as "**Hi** ⚡ there" becomes "Hi there" after the
        // symbol, markdown and whitespace passes.
        if (cleanTextToSpeak.isBlank()) return

        // Routes the utterance to the music stream at full per-utterance volume, so the speaker
        // toggle and media volume govern what is heard.
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        }

        // Set before speak() so the status label and the listen guards see it at once; only the
        // progress listener's onDone or onError clears it.
        isSpeaking = true
        // QUEUE_FLUSH drops anything still queued or playing, so a new reply cuts off the previous
        // one; the millisecond timestamp gives each utterance its own id.
        tts.speak(cleanTextToSpeak, TextToSpeech.QUEUE_FLUSH, params, "VENOM_CALL_" + System.currentTimeMillis())
    }

    // ── Helper: handle user said utterance ──────────────────────────────────────
    fun handleUserVoiceUtterance(transcribedText: String) {
        // onResults passes "" when there were no matches, so silence leads here and listening is
        // restarted without adding a transcript entry.
        if (transcribedText.isBlank()) {
            // Restart listening after blank result
            startVoiceListeningRef?.invoke()
            return
        }

        // Append user transcribed text
        liveTranscript.value = liveTranscript.value + ("USER" to transcribedText)
        // Raising isProcessing blocks startVoiceListening until the reply or call message below is
        // appended and clears it.
        isProcessing = true
        isListening = false

        // The lowercased, trimmed copy is used only for the prefix test; e.g. "  Call Mom" becomes
        // "call mom" and matches "call ". The original text goes to the helper.
        val lowerTrans = transcribedText.lowercase().trim()

        // Call intents: look the target up in the contacts and dial it
        if (lowerTrans.startsWith("call ") || lowerTrans.startsWith("dial ") || lowerTrans.startsWith("ring ") || lowerTrans.startsWith("phone ")) {
            val targetName = VoiceCallingHelper.normalizeSpokenQuery(transcribedText)

            // Launched in the composition scope, so leaving the screen cancels the lookup and the
            // pending dial.
            scope.launch {
                val db = WhoCallerDatabase.getDatabase(context)
                // The contact query runs on the IO dispatcher; matching then runs back on the
                // launching dispatcher.
                val allContacts = withContext(Dispatchers.IO) {
                    db.callerDao().getContacts().first()
                }

                val bestMatch = VoiceCallingHelper.findBestContactMatch(targetName, allContacts)
                // Without a contact match, the normalized query itself is dialed when it holds at
                // least three digits; e.g. a query "5551234" has seven digits and is used as the
                // number, while "bob" yields null and the not-found reply.
                val phoneNum = bestMatch?.phone ?: if (targetName.filter { it.isDigit() }.length >= 3) targetName else null
                val spokenTarget = bestMatch?.name ?: targetName

                // Transcript state, speech and startActivity all run on the main dispatcher.
                withContext(Dispatchers.Main) {
                    if (phoneNum != null) {
                        val msg = "Connecting call out to $spokenTarget..."
                        liveTranscript.value = liveTranscript.value + ("SYSTEM" to msg)
                        isProcessing = false

                        speakAi(msg)

                        // Execute call intent and end the live call screen
                        val canCall = context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        // With CALL_PHONE granted, ACTION_CALL places the call at once; otherwise
                        // ACTION_DIAL opens the dialer prefilled with the same tel: URI.
                        // FLAG_ACTIVITY_NEW_TASK is set because the context is not guaranteed to
                        // be an Activity.
                        if (canCall) {
                            val callIntent = Intent(Intent.ACTION_CALL).apply {
                                data = Uri.parse("tel:$phoneNum")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(callIntent)
                        } else {
                            val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                                data = Uri.parse("tel:$phoneNum")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(dialIntent)
                        }
                        // Waits 1.5 s after launching the call before leaving this screen;
                        // isProcessing is already false, so listening may restart if the spoken
                        // message finishes within that time.
                        delay(1500)
                        onEndCall()
                    } else {
                        // The failure path keeps the call running, and the spoken message's onDone
                        // restarts listening for another request.
                        val msg = "I couldn't locate $targetName in your contacts. Want me to call someone else?"
                        liveTranscript.value = liveTranscript.value + ("VENOM_AI" to msg)
                        isProcessing = false

                        speakAi(msg)
                    }
                }
            }
            // Returning here keeps call commands from also being sent to the AI engine.
            return
        }

        // Generate a live AI response from the transcript history
        scope.launch {
            // The transcript passed in already contains the user line appended above, so the
            // engine sees the new utterance both as text and as the last history entry.
            val aiResponse = VenomAiEngine.generateLiveCallResponse(
                context,
                transcribedText,
                liveTranscript.value,
                recentCallLogs
            )

            // Results are applied on the main dispatcher so the state changes and speak() happen
            // there.
            withContext(Dispatchers.Main) {
                liveTranscript.value = liveTranscript.value + ("VENOM_AI" to aiResponse)
                isProcessing = false

                // Speak the AI reply
                speakAi(aiResponse)
            }
        }
    }

    // ── Helper: start voice listening ───────────────────────────────────────────
    fun startVoiceListening() {
        // Any of these flags makes the call a no-op; the recognizer and TTS callbacks rely on this
        // to avoid overlapping sessions.
        if (isMuted || isSpeaking || isProcessing) return
        // Without microphone permission or a recognition service the function returns silently,
        // leaving isListening false.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return

        try {
            // Initialize the recognizer if it is null
            val activeSpeechRecognizer = speechRecognizer ?: run {
                val newRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
                newRecognizer.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        // A session that reaches ready clears stoppedOnPurpose, so a later genuine
                        // error in this session is restarted rather than swallowed.
                        isListening = true
                        stoppedOnPurpose = false
                    }
                    override fun onRmsChanged(rmsdB: Float) {
                        // Maps RMS dB to a 0.1–1 visual level; e.g. 6 dB gives 0.6, 15 dB is
                        // clamped to 1, and negative values give 0.1.
                        soundLevel = (rmsdB / 10f).coerceIn(0.1f, 1f)
                    }
                    override fun onEndOfSpeech() {
                        isListening = false
                    }
                    override fun onError(error: Int) {
                        isListening = false
                        soundLevel = 0.15f
                        // Error caused by our own cancel(); don't restart.
                        if (stoppedOnPurpose) {
                            // Consumes the flag so only the error caused by our own cancel() is
                            // ignored.
                            stoppedOnPurpose = false
                            return
                        }
                        // Restart listening after any other error while the call is idle
                        if (isCallConnected && !isSpeaking && !isProcessing && !isMuted) {
                            // Restarts on the main dispatcher, and only when connected and idle;
                            // startVoiceListening repeats the same checks.
                            scope.launch(Dispatchers.Main) {
                                startVoiceListening()
                            }
                        }
                    }
                    override fun onResults(results: Bundle?) {
                        isListening = false
                        soundLevel = 0.15f
                        // At most one result is requested, so the first entry is the only
                        // candidate; a missing bundle or list yields "" and the blank-result path.
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val transcribedText = matches?.firstOrNull() ?: ""

                        handleUserVoiceUtterance(transcribedText)
                    }
                    override fun onPartialResults(partialResults: Bundle?) {
                        val partialMatches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        if (!partialMatches.isNullOrEmpty()) {
                            // Partial results only lift the visual level to 0.6; the text itself
                            // is ignored until onResults.
                            soundLevel = 0.6f
                        }
                    }
                    override fun onBeginningOfSpeech() {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                // Stored in state so later calls reuse it and the dispose block can destroy it.
                speechRecognizer = newRecognizer
                newRecognizer
            }

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                // One result is enough, since only the first match is ever read.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // Enables onPartialResults, which feeds the orb animation while the user talks.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            }

            // The flag is raised before cancel() so an error that cancel causes in an active
            // session is ignored; if no error follows, onReadyForSpeech clears it.
            stoppedOnPurpose = true
            activeSpeechRecognizer.cancel()
            // startListening is posted to the main looper so it runs as a separate message after
            // cancel() has returned.
            handler.post {
                try {
                    activeSpeechRecognizer.startListening(intent)
                } catch (e: Exception) {
                    // A failed start only clears isListening; nothing retries until the next tap,
                    // unmute or utterance completion.
                    isListening = false
                }
            }
        } catch (e: Exception) {
            isListening = false
        }
    }

    // Binds the forward reference used by handleUserVoiceUtterance for blank results.
    startVoiceListeningRef = ::startVoiceListening

    // Remembered so the greeting is spoken once even though its effect re-runs whenever either key
    // changes.
    var hasSpokenGreeting by remember { mutableStateOf(false) }

    // Run the timer and connect call sequence
    LaunchedEffect(Unit) {
        // Ringing phase: 600 ms after first composition the call is marked connected.
        delay(600)
        isRinging = false
        isCallConnected = true
        val userName = config.userName.takeIf { it.isNotBlank() }
        val greetingMsg = if (userName != null) "Hey $userName! How's your day going?" else "Hey! How's your day going?"
        // Replaces the whole transcript with the personalized greeting, using the same text the
        // greeting effect speaks.
        liveTranscript.value = listOf("VENOM_AI" to greetingMsg)

        // Runs until the composition leaves and cancels the effect, adding one to the counter per
        // second.
        while (true) {
            delay(1000)
            callDurationSeconds++
        }
    }

    // Speak the greeting
    LaunchedEffect(isTtsReady, isCallConnected) {
        // Fires once both TTS and connection are ready; the greeting's onDone then starts the
        // first listening session.
        if (isTtsReady && isCallConnected && !hasSpokenGreeting) {
            hasSpokenGreeting = true
            delay(250)
            val userName = config.userName.takeIf { it.isNotBlank() }
            val greetingMsg = if (userName != null) "Hey $userName! How's your day going?" else "Hey! How's your day going?"
            speakAi(greetingMsg)
        }
    }

    // With enabled set to false this handler is not active, so back presses go to other handlers
    // and this lambda does not run.
    BackHandler(enabled = false) {
        onEndCall()
    }

    // Auto-scroll transcript to bottom as messages stream in
    LaunchedEffect(liveTranscript.value.size) {
        if (liveTranscript.value.isNotEmpty()) {
            conversationListState.animateScrollToItem(liveTranscript.value.size - 1)
        }
    }

    // TTS setup and cleanup
    DisposableEffect(Unit) {
        // Declared before construction so the init callback can refer to the engine; the callback
        // reads the variable after the constructor has assigned it.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                try {
                    // Marks output as speech with accessibility usage for the platform's audio
                    // routing.
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    tts?.setAudioAttributes(attrs)

                    val result = tts?.setLanguage(Locale.getDefault())
                    // Falls back to US English when the device locale has no voice data or is
                    // unsupported.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts?.setLanguage(Locale.US)
                    }
                    tts?.setPitch(1.0f)
                    tts?.setSpeechRate(1.02f)
                    // The listener closes the speak-then-listen loop; its callbacks arrive off the
                    // main thread, so the restart is posted to the main dispatcher.
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        // Clearing isSpeaking first lets the startVoiceListening guard pass.
                        override fun onDone(utteranceId: String?) {
                            isSpeaking = false
                            scope.launch(Dispatchers.Main) {
                                startVoiceListening()
                            }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            // A speech error only clears isSpeaking and does not restart
                            // listening.
                            isSpeaking = false
                        }
                    })
                    // Readiness is set even if the configuration above throws, so speech is still
                    // attempted with engine defaults; a failed init status leaves it false.
                    isTtsReady = true
                } catch (e: Exception) {
                    isTtsReady = true
                }
            }
        }
        // Publishing the engine in state is what lets speakAi reach it.
        textToSpeech = tts

        // Stops speech, shuts the engine down and destroys any recognizer when the screen leaves
        // composition.
        onDispose {
            tts?.stop()
            tts?.shutdown()
            speechRecognizer?.destroy()
        }
    }

    // Visuals pulse when AI speaks or listens
    val pulseScale = rememberTronFloat(
        if (isSpeaking || isListening) 700 else 1800,
        1f,
        if (isSpeaking || isListening) 1.25f else 1.05f,
        RepeatMode.Reverse,
        FastOutSlowInEasing,
        "PulseScale"
    )

    // Pre-compute duration string only when the second actually changes
    val durationString = remember(callDurationSeconds) {
        // Splits total seconds into minutes and seconds; e.g. 125 gives m = 2, s = 5 and "02:05".
        // Locale.US keeps the digits ASCII.
        val m = callDurationSeconds / 60
        val s = callDurationSeconds % 60
        "%02d:%02d".format(Locale.US, m, s)
    }

    // Chooses the themed palette or the fixed dark palette for every color below.
    val isTron = WhoCallerThemeStyle.isTron()
    val bgBrush = Brush.verticalGradient(
        colors = listOf(Color(0xFF030712), Color(0xFF090E1F), Color(0xFF02040A))
    )
    val onSurface = if (isTron) TronText else Color.White
    val mutedInk = if (isTron) TronTextSecondary else Color(0xFF94A3B8)
    val surfaceVariantCol = if (isTron) TronSurfaceVariant.copy(alpha = 0.85f) else Color(0xFF111827).copy(alpha = 0.85f)
    val neonAccent = if (isTron) TronGold.copy(alpha = 0.45f) else Color(0xFF1E293B)

    // The themed style draws no background of its own; the other style paints the vertical
    // gradient.
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(if (isTron) Modifier.background(Color.Transparent) else Modifier.background(bgBrush))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // ── CORE CALL UI ──
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── CALL HEADER ──
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top row: Phone status and Settings gear
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Status indicator pill
                    Surface(
                        shape = AppShape.pill,
                        color = surfaceVariantCol,
                        border = BorderStroke(1.dp, neonAccent)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Status dot: themed pulse indicator or plain circle, each colored by
                            // connection state.
                            if (isTron) {
                                TronPulseIndicator(
                                    modifier = Modifier.size(8.dp),
                                    color = if (isCallConnected) TronGold else TronRed
                                )
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(if (isCallConnected) Color(0xFF10B981) else Color(0xFFF59E0B))
                                )
                            }
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                if (isCallConnected) "CONNECTED" else "RINGING",
                                color = if (isTron) { if (isCallConnected) TronGold else TronRed } else { if (isCallConnected) Color(0xFF10B981) else Color(0xFFD97706) },
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            )
                        }
                    }

                    // Opens persona settings through the caller; this screen keeps running
                    // underneath.
                    TronIconButton(
                        onClick = onOpenSettings,
                        icon = Icons.Default.Settings,
                        contentDescription = "AI Persona Settings",
                        tint = if (isTron) TronGold else mutedInk,
                        size = 22.dp
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Contact name
                if (isTron) {
                    TronNeonText(
                        text = "⚡ Venom Voice AI",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = TronType.displayName,
                        glowRadius = 14.dp
                    )
                } else {
                    Text(
                        "⚡ Venom Voice AI",
                        color = onSurface,
                        fontSize = 22.sp.fluid(20.sp, 24.sp),
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(modifier = Modifier.height(3.dp))

                // Call duration timer
                if (isTron) {
                    // While ringing the timer slot shows a calling label; afterwards it shows the
                    // formatted duration.
                    if (isRinging) {
                        Text(
                            "CALLING VENOM…",
                            color = TronRed,
                            style = TronType.hudLabel
                        )
                    } else {
                        Text(
                            durationString,
                            color = TronGold,
                            style = TronType.displayNumber
                        )
                    }
                } else {
                    Text(
                        if (isRinging) "Calling Venom..." else durationString,
                        color = Color(0xFF38BDF8),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                // Subtitle — Venom AI persona indicator
                Surface(
                    shape = AppShape.pill,
                    color = if (isTron) TronGold.copy(alpha = 0.14f) else Color(0xFF8B5CF6).copy(alpha = 0.18f),
                    border = BorderStroke(0.6.dp, if (isTron) TronGold.copy(alpha = 0.6f) else Color(0xFF8B5CF6).copy(alpha = 0.5f))
                ) {
                    // Shows the persona value loaded from config at composition start.
                    Text(
                        "PERSONA: ${config.persona}",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = if (isTron) TronGold else Color(0xFFC4B5FD),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── ORB ──
            val orbPrimary: Color
            val orbBright: Color
            val orbAccent: Color
            if (isTron) {
                orbPrimary = TronGold
                orbBright = TronGoldBright
                orbAccent = TronRed
            } else {
                orbPrimary = Color(0xFF8B5CF6)
                orbBright = Color(0xFF06B6D4)
                orbAccent = Color(0xFFEC4899)
            }
            // breathState drives the glow layer's alpha below.
            val breathState = rememberTronBreathState(2400)
            val density = LocalDensity.current
            // Brushes are remembered by their inputs so they are not rebuilt on every frame of the
            // pulse animation.
            val glowBrush = remember(orbPrimary, orbAccent) {
                Brush.radialGradient(
                    colors = listOf(orbPrimary.copy(alpha = 0.34f), orbAccent.copy(alpha = 0.12f), Color.Transparent)
                )
            }
            val coreBrush = remember(isTron) {
                Brush.linearGradient(
                    colors = if (isTron) listOf(TronGold, TronGoldBright, TronRed)
                    else listOf(Color(0xFF06B6D4), Color(0xFF8B5CF6), Color(0xFFEC4899))
                )
            }
            val highlightBrush = remember {
                Brush.linearGradient(colors = listOf(Color.White.copy(alpha = 0.8f), Color.Transparent))
            }
            // Stroke widths are converted to pixels once per density.
            val ringStroke = remember(density) { Stroke(width = with(density) { 2.dp.toPx() }) }
            val thinStroke = remember(density) { Stroke(width = with(density) { 1.5.dp.toPx() }) }

            // Tapping the orb starts listening when the AI is idle
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clickable {
                        // Tapping is ignored while speaking or thinking; the mute, permission and
                        // availability checks happen inside startVoiceListening.
                        if (!isSpeaking && !isProcessing) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            startVoiceListening()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Glow alpha is 0.42 + 0.58 × breath value; e.g. a value of 0 gives 0.42 and 1
                // gives full opacity.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = breathState.value * 0.58f + 0.42f }
                        .background(glowBrush)
                )
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind {
                            val orbCenter = Offset(size.width / 2f, size.height / 2f)
                            // Radius scales with the pulse; e.g. on a 240 dp box with pulse 1.0
                            // the base is 0.32 × width, the inner ring is 0.4 × width and the
                            // outer ring 0.4544 × width.
                            val baseRadius = size.width * 0.32f * pulseScale.value
                            // Ring alpha uses soundLevel floored at 0.4, so the inner ring ranges
                            // from 0.168 at rest to 0.42 at full level.
                            drawCircle(
                                color = orbBright.copy(alpha = soundLevel.coerceAtLeast(0.4f) * 0.42f),
                                radius = 1.25f * baseRadius,
                                center = orbCenter,
                                style = ringStroke
                            )
                            // The outer ring uses the same floor with factor 0.34, ranging from
                            // 0.136 to 0.34.
                            drawCircle(
                                color = orbAccent.copy(alpha = soundLevel.coerceAtLeast(0.4f) * 0.34f),
                                radius = baseRadius * 1.42f,
                                center = orbCenter,
                                style = thinStroke
                            )
                        }
                )
                // The fixed 110 dp core does not scale with the pulse; only the rings and glow
                // animate.
                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .clip(CircleShape)
                        .background(coreBrush)
                        .border(2.dp, highlightBrush, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    TronIcon(
                        Icons.Default.Psychology,
                        "Neural Core",
                        tint = Color.White,
                        size = 46.dp
                    )
                }
            }

            // ── STATUS ──
            val statusText = if (isRinging) "📞 Ringing Venom Voice AI..."
            else if (isProcessing) "⚡ Thinking..."
            else if (isSpeaking) "🎙️ Venom is speaking..."
            else if (isListening) "👂 Listening to you..."
            else if (isMuted) "🔇 Microphone Muted"
            else "Speak naturally or tap orb to talk"

            // The label above is the first true state in the order ringing, processing, speaking,
            // listening, muted, so processing wins over a stale listening flag.
            Surface(
                shape = AppShape.pill,
                color = if (isTron) TronSurfaceVariant.copy(alpha = 0.9f) else Color(0xFF1E293B).copy(alpha = 0.9f),
                border = BorderStroke(0.8.dp, if (isTron) TronGold.copy(alpha = 0.55f) else Color(0xFF06B6D4).copy(alpha = 0.4f))
            ) {
                Text(
                    statusText,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (isTron) TronText else Color(0xFFE2E8F0),
                    fontSize = 12.sp.fluid(),
                    fontWeight = FontWeight.Bold
                )
            }

            // ── TRANSCRIPT ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .then(
                        if (isTron) Modifier.tronRadiantPlate(14.dp)
                        else Modifier
                            .clip(AppShape.cut(18.dp))
                            .background(Color(0xFF0B1220).copy(alpha = 0.85f))
                            .border(1.dp, Color(0xFF1E293B), AppShape.cut(18.dp))
                    )
            ) {
                // Shares its list state with the auto-scroll effect, which keeps the newest line
                // in view.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                    state = conversationListState,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (liveTranscript.value.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                TronPulseIndicator(
                                    modifier = Modifier.size(10.dp),
                                    color = if (isTron) TronGold else Color(0xFF0284C7)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    "The conversation will appear here",
                                    color = if (isTron) TronTextSecondary else Color(0xFF94A3B8),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                    // Each pair is destructured into speaker and text; user lines are
                    // right-aligned, all other speakers are left-aligned.
                    items(liveTranscript.value) { (speaker, message) ->
                        val isUser = speaker == "USER"
                        Text(
                            message,
                            modifier = Modifier.fillMaxWidth(),
                            color = if (isUser) { if (isTron) TronText else Color.White } else { if (isTron) TronGold else Color(0xFFC4B5FD) },
                            fontSize = 12.sp,
                            textAlign = if (isUser) TextAlign.End else TextAlign.Start
                        )
                    }
                }
            }

            // ── CALL CONTROLS ──
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 3
            ) {
                TronNeonActionPill(
                    if (isMuted) "UNMUTE" else "MUTE",
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        isMuted = !isMuted
                        if (!isMuted) {
                            // Unmuting restarts listening at once; muting does not cancel a
                            // running session, it only blocks later starts.
                            startVoiceListening()
                        }
                    },
                    color = if (isMuted) TronRed else TronGold,
                    icon = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic
                )
                // Ends the call through the caller; TTS and recognizer are released by the dispose
                // block when the screen leaves composition.
                TronNeonActionPill(
                    "END CALL",
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onEndCall()
                    },
                    color = TronRed,
                    active = true,
                    icon = Icons.Default.CallEnd
                )
                TronNeonActionPill(
                    if (isSpeakerOn) "SPEAKER" else "EARPIECE",
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        isSpeakerOn = !isSpeakerOn
                        try {
                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                            // Applies the toggled state to the platform speakerphone setting; the
                            // UI flag flips even if this throws, and failures are only logged.
                            audioManager?.isSpeakerphoneOn = isSpeakerOn
                        } catch (e: Exception) {
                            SafeLog.w("VenomLiveCallScreen", "Something in this part did not work", e)
                        }
                    },
                    color = TronGold,
                    icon = if (isSpeakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeDown
                )
            }
        }
    }
}
