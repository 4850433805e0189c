/*
 * On a speech error, stops speaking and fires the follow-up at once, without checking or
 * decrementing the remaining count.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

/**
 * Helper to handle speech errors.
 */
internal fun afterSpeechError(
    isSpeaking: MutableState<Boolean>,
    afterSpeech: AfterSpeech,
) {
    isSpeaking.value = false
    fireAfterSpeech(afterSpeech)
}
