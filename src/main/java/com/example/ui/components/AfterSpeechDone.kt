/*
 * Counts down the utterances still pending on AfterSpeech. Once none remain, it marks speaking as
 * finished and fires the follow-up action.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

/**
 * Helper to handle speech completion.
 */
internal fun afterSpeechDone(
    afterSpeech: AfterSpeech,
    isSpeaking: MutableState<Boolean>,
) {
    // The guard stops remaining from going negative: remaining 2 becomes 1 and waits, 1 becomes 0
    // and fires, and a call at 0 fires again.
    if (afterSpeech.remaining > 0) {
        afterSpeech.remaining--
    }
    if (afterSpeech.remaining <= 0) {
        isSpeaking.value = false
        fireAfterSpeech(afterSpeech)
    }
}
