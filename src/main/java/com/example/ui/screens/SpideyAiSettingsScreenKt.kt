/*
 * Routes a chosen setting value into its Compose state holder, then passes that holder to
 * saveAllSettings in one call, together with the other setting states, the profile, context, scope
 * and haptic handle.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CoroutineScope

// Applies a new setting value and then saves all settings.
private fun applySettingAndSave(
    value: String,
    settingState: MutableState<String>,
    feedback: HapticFeedback,
    profile: SessionAuthManager.UserProfile,
    context: Context,
    scope: CoroutineScope,
    tempScheme: MutableState<String?>,
    selectedPersonality: MutableState<String?>,
    aiMembers: MutableState<String?>,
    speechIntervention: MutableState<String?>,
    speechAutoScroll: MutableState<String?>,
    ttsVoice: MutableState<String?>,
    spideyInterventionsState: MutableState<String?>
) {
    // This runs first so that the state object passed on below already holds the new value when
    // saveAllSettings receives it.
    setStateFromString(settingState, value)
    // settingState fills the slot after tempScheme, and the other states pass through unchanged,
    // so callers must supply every one of them.
    saveAllSettings(
        feedback,
        profile,
        context,
        scope,
        tempScheme,
        settingState,
        selectedPersonality,
        aiMembers,
        speechIntervention,
        speechAutoScroll,
        ttsVoice,
        spideyInterventionsState
    )
}
