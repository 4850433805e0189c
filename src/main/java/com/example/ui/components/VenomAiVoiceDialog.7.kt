/*
 * Builds the voice assistant panel as one composable that keeps all its state in remembered
 * locals: the chat messages, the typed input, the listening, speaking and thinking flags, the
 * voice screen state and a smoothed microphone level. A VenomVoiceListener captures audio and
 * pushes levels into levelSink, which the waveform reads through a lambda. A speaker from
 * rememberVenomVoiceTts pauses that listener while it talks and restarts it afterwards only when
 * shouldResume is set. The mic button calls startListening or stopListening, and the status row,
 * waveform and button all take their look from the same three flags plus voiceState.phase.
 */
package com.example.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronType
import com.example.util.VenomVoiceSelection
import kotlinx.coroutines.launch
import java.util.Locale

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
                    .fillMaxWidth()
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
        // Tapping change only sets showVoicePicker to true in a copy of voiceState; the selected
        // voice itself is not changed here.
        VenomVoiceRow(
            selectedVoice = currentChosenVoice(),
            palette = palette,
            onVoiceChange = {
                voiceState = voiceState.copy(showVoicePicker = true)
            }
        )
        Spacer(Modifier.height(12.dp))
        // Passes levelSink as a provider lambda together with the three activity flags, and the
        // waveform is fixed at 92dp tall.
        VenomConsoleWaveform(
            amplitudeProvider = { levelSink },
            isListening = isListening,
            isSpeaking = isSpeaking,
            isThinking = isThinking,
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
