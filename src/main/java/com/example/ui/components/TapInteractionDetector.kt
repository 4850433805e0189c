/*
 * A pointer-input handler that sets a shared Compose flag to true at the start of every gesture,
 * without consuming the event.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Marks the dialog as interacted with on every first pointer down, consumed or not.
 */
internal suspend fun PointerInputScope.detectFirstTapInteraction(
    hasInteracted: MutableState<Boolean>
) {
    awaitEachGesture {
        // Passing false counts downs that child elements have already consumed.
        awaitFirstDown(requireUnconsumed = false)
        hasInteracted.value = true
    }
}
