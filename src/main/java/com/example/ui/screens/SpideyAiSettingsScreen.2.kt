/*
 * Gathers the settings screen's state holders into one configuration and saves it. saveAllSettings
 * reads each MutableState through the small accessor functions, builds a
 * SpideyAiEngine.SpideyConfig and saves it right away. It then writes the enabled flag to
 * UserPreferencesRepository inside a coroutine, and finally posts a console notice.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.example.util.SpideyAiEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the settings fields, and the routine that
// persists and announces the saved configuration.
private fun readEnabled(enabledState: MutableState<Boolean>): Boolean = enabledState.value
private fun setEnabled(enabledState: MutableState<Boolean>, value: Boolean) {
    enabledState.value = value
}

private fun readModel(modelState: MutableState<String>): String = modelState.value

private fun readServer(serverState: MutableState<String>): String = serverState.value

private fun readToken(tokenState: MutableState<String>): String = tokenState.value

private fun readVoice(voiceState: MutableState<String>): String = voiceState.value

private fun readPersona(personaState: MutableState<String>): String = personaState.value

private fun readStreaming(streamingState: MutableState<Boolean>): Boolean = streamingState.value
private fun setStreaming(streamingState: MutableState<Boolean>, value: Boolean) {
    streamingState.value = value
}

private fun readHistory(historyState: MutableState<Boolean>): Boolean = historyState.value
private fun setHistory(historyState: MutableState<Boolean>, value: Boolean) {
    historyState.value = value
}

/**
 * Steps run in a fixed order: haptic feedback, the synchronous engine save, then the repository
 * write on coroutineScope, then the notice. The notice is posted without waiting for the launched
 * write, so it can show before that write finishes.
 */
private fun saveAllSettings(
    haptic: HapticFeedback,
    currentUserProfile: SessionAuthManager.UserProfile?,
    context: Context,
    coroutineScope: CoroutineScope,
    enabledState: MutableState<Boolean>,
    modelState: MutableState<String>,
    serverState: MutableState<String>,
    tokenState: MutableState<String>,
    voiceState: MutableState<String>,
    personaState: MutableState<String>,
    streamingState: MutableState<Boolean>,
    historyState: MutableState<Boolean>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    
    // Save to the engine's preferences
    val config = SpideyAiEngine.SpideyConfig(
        enabled = readEnabled(enabledState),
        llmModel = readModel(modelState),
        serverUrl = readServer(serverState).trim(),
        secretToken = readToken(tokenState).trim(),
        voiceId = readVoice(voiceState).trim(),
        systemInstruction = readPersona(personaState).trim(),
        streamingEnabled = readStreaming(streamingState),
        historyEnabled = readHistory(historyState),
        userEmail = currentUserProfile?.email ?: ""
    )
    // The server URL, token, voice and persona are trimmed before saving, while the model and the
    // boolean switches are passed as they stand.
    SpideyAiEngine.saveConfig(context, config)
    
    // Update repository preferences as well
    try {
        // The try block covers only building the repository and launching the coroutine; launch
        // returns at once, so an exception thrown inside the coroutine body is not caught here.
        val prefsRepo = UserPreferencesRepository(context.applicationContext)
        coroutineScope.launch {
            // enabledState is read again when the coroutine runs, not when config was built, so a
            // change in between can store a different value than the engine received.
            prefsRepo.setSpideyAiEnabled(readEnabled(enabledState))
        }
    } catch (e: Exception) {
        SafeLog.w("SpideyAiSettingsScreen", "Something in this part did not work", e)
    }

    // The notice wording follows the enabled flag as read at this point.
    TronConsoleNotifier.notify(
        context, 
        if (readEnabled(enabledState)) "✅ Spidey AI Activated" else "⚡ Spidey AI Disabled"
    )
}
