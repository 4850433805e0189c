/*
 * Voice search from the dialer: the user says a name or a number, the phone's speech recogniser
 * turns it into text and VoicePhonebookSearch looks it up in the phonebook. One match offers
 * "Call Now"; several list each contact to call; none offers the full directory, the keypad or
 * another try. Without the microphone permission it asks for it first ("Allow Microphone"). The
 * recogniser is released when the dialog leaves (SpeechRecognizerDisposer).
 */
package com.example.ui.components

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.util.SafeLog
import com.example.util.VoiceSearchLabels

/**
 * Voice search. [onCall] gets the phone and name of the contact to call; [onSearchDirectory] and
 * [onOpenDialer] get what was heard when nothing matched.
 */
@Composable
fun VoiceSearchDialog(
    onDismiss: () -> Unit,
    onCall: (phone: String, name: String) -> Unit,
    onSearchDirectory: (query: String) -> Unit,
    onOpenDialer: (query: String) -> Unit,
) {
    val context = LocalContext.current
    val pieces = ComposableSingletonsVoiceSearchDialogKt
    val uiState = remember { mutableStateOf<VoiceSearchUiState>(VoiceSearchUiState.Listening) }
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    // Bumped by "Speak Again" to start a new listening round.
    val attempt = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) { SpeechRecognizerDisposer(recognizer).let { onDispose { it.dispose() } } }
    // The recogniser listens through the microphone, so it is asked for before the first round;
    // a grant starts a new round.
    val micAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) attempt.intValue++
    }

    LaunchedEffect(attempt.intValue) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            uiState.value = VoiceSearchUiState.Error(VoiceSearchLabels.REASON_PERMISSION_MISSING)
            return@LaunchedEffect
        }
        uiState.value = VoiceSearchUiState.Listening
        startVoiceSearchListening(context, recognizer, uiState)
    }
    val searching = uiState.value as? VoiceSearchUiState.Searching
    LaunchedEffect(searching) {
        val query = searching?.spokenQuery ?: return@LaunchedEffect
        selectContactResult(VoicePhonebookSearch.findMatches(context, query), query, uiState)
    }

    val state = uiState.value
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = pieces.dialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (state) {
                    VoiceSearchUiState.Listening -> Text("Listening… say a name or a number.")
                    is VoiceSearchUiState.Searching -> Text("Looking for \"${state.spokenQuery}\"…")
                    is VoiceSearchUiState.Found -> {
                        Text(state.contact.name, fontWeight = FontWeight.Bold)
                        Text(state.contact.phone)
                        Button(onClick = { onCall(state.contact.phone, state.contact.name) }, content = pieces.callNowRow)
                    }
                    is VoiceSearchUiState.MultipleFound -> {
                        Text("Several contacts match \"${state.query}\". Tap one to call.")
                        Column(Modifier.heightIn(max = 280.dp)) {
                            state.contacts.forEach { contact ->
                                Text(
                                    contact.name + "  ·  " + contact.phone,
                                    Modifier.fillMaxWidth().clickable { onCall(contact.phone, contact.name) }.padding(vertical = 10.dp),
                                )
                            }
                        }
                    }
                    is VoiceSearchUiState.NotFound -> {
                        Text("No contact matches \"${state.query}\".")
                        OutlinedButton(onClick = { onSearchDirectory(state.query) }, content = pieces.searchDirectoryRow)
                        OutlinedButton(onClick = { onOpenDialer(state.query) }, content = pieces.openDialerRow)
                    }
                    is VoiceSearchUiState.Error -> Text(state.message)
                }
                if (state is VoiceSearchUiState.Error && state.message == VoiceSearchLabels.REASON_PERMISSION_MISSING) {
                    Button(onClick = { micAsk.launch(Manifest.permission.RECORD_AUDIO) }, content = pieces.allowMicrophoneRow)
                } else if (state is VoiceSearchUiState.NotFound || state is VoiceSearchUiState.Error) {
                    TextButton(onClick = { attempt.intValue++ }, content = pieces.speakAgainRow)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = pieces.cancelLabel) },
    )
}

/** Starts one round of free-form recognition; the best guess moves the dialog to Searching. */
private fun startVoiceSearchListening(
    context: android.content.Context,
    recognizer: MutableState<SpeechRecognizer?>,
    uiState: MutableState<VoiceSearchUiState>,
) {
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        uiState.value = VoiceSearchUiState.Error("Speech recognition is not available on this phone.")
        return
    }
    try {
        recognizer.value?.destroy()
        val engine = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer.value = engine
        engine.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                uiState.value = if (heard.isBlank()) VoiceSearchUiState.Error("Nothing was heard. Please speak again.")
                else VoiceSearchUiState.Searching(heard)
            }

            override fun onError(error: Int) {
                uiState.value = VoiceSearchUiState.Error("Nothing was heard. Please speak again.")
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        engine.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1),
        )
    } catch (e: Exception) {
        SafeLog.w("VoiceSearchDialog", "Voice search could not start", e)
        uiState.value = VoiceSearchUiState.Error("Voice search could not start. Please try again.")
    }
}
