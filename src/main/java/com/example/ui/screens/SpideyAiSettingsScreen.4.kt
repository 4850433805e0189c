/*
 * Helpers for a settings screen. Two save-then-run functions pass the screen's string states, the
 * profile, the context and the coroutine scope to saveAllSettings, then call a callback supplied
 * by the caller. Small setters write a new string into a Compose MutableState. The states belong
 * to the caller, so every write here shows up wherever they are read.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.util.SessionAuthManager

/**
 * Forwards each state unchanged, in the parameter order saveAllSettings takes; a null profile is
 * passed along as is.
 */
private fun saveAndRunFirst(
    modelUpdate: () -> Unit,
    haptic: HapticFeedback,
    currentUserProfile: SessionAuthManager.UserProfile?,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    p1: androidx.compose.runtime.MutableState<String>,
    p1Key: androidx.compose.runtime.MutableState<String>,
    p2: androidx.compose.runtime.MutableState<String>,
    p2Key: androidx.compose.runtime.MutableState<String>,
    main: androidx.compose.runtime.MutableState<String>,
    mainKey: androidx.compose.runtime.MutableState<String>,
    mainEngine: androidx.compose.runtime.MutableState<String>,
    mainName: androidx.compose.runtime.MutableState<String>
) {
    // Save then run
    saveAllSettings(
        haptic,
        currentUserProfile,
        context,
        scope,
        p1,
        p1Key,
        p2,
        p2Key,
        main,
        mainKey,
        mainEngine,
        mainName
    )
    // Runs only after saveAllSettings returns, so the callback sees the states as that call left
    // them. If the save throws, the callback never runs.
    modelUpdate()
}

/**
 * Takes the same arguments as saveAndRunFirst and does the same work in the same order.
 */
private fun saveAndRunSecond(
    modelUpdate: () -> Unit,
    haptic: HapticFeedback,
    currentUserProfile: SessionAuthManager.UserProfile?,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    p1: androidx.compose.runtime.MutableState<String>,
    p1Key: androidx.compose.runtime.MutableState<String>,
    p2: androidx.compose.runtime.MutableState<String>,
    p2Key: androidx.compose.runtime.MutableState<String>,
    main: androidx.compose.runtime.MutableState<String>,
    mainKey: androidx.compose.runtime.MutableState<String>,
    mainEngine: androidx.compose.runtime.MutableState<String>,
    mainName: androidx.compose.runtime.MutableState<String>
) {
    // Save then run
    saveAllSettings(
        haptic,
        currentUserProfile,
        context,
        scope,
        p1,
        p1Key,
        p2,
        p2Key,
        main,
        mainKey,
        mainEngine,
        mainName
    )
    modelUpdate()
}

private fun updateField6(state: androidx.compose.runtime.MutableState<String>, s: String) {
    // Replaces the whole string, including with an empty one, and Compose readers of this state
    // pick up the new value.
    state.value = s
}

private fun updateField9(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun updateField12(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun updateField15(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun updateField18(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}
