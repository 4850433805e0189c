/*
 * Counts a caller-owned seconds value down once per second, then calls the found contact and
 * dismisses the dialog only if the count reached zero and no cancel flag was set.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * The auto-call countdown, one second at a time. A cancel sets the latch and the
 * loop falls straight through; otherwise the found contact is called once the
 * countdown reaches zero and the dialog is dismissed.
 */
internal suspend fun countdownCallContact(
    onCallContact: (String, String) -> Unit,
    state: VoiceSearchUiState,
    onDismissRequest: () -> Unit,
    countdownSeconds: MutableIntState,
    isCanceled: MutableState<Boolean>,
) {
    while (countdownSeconds.intValue > 0 && !isCanceled.value) {
        delay(1000)
        countdownSeconds.intValue = countdownSeconds.intValue - 1
    }
    // Only place the call when the countdown ran out without a cancel.
    if (countdownSeconds.intValue == 0 && !isCanceled.value) {
        // The cast throws unless state is Found, so this must only run while a contact is shown.
        val match = (state as VoiceSearchUiState.Found).contact
        onCallContact(match.phone, match.name)
        onDismissRequest()
    }
}
