/*
 * Wraps the consuming loop in a pointer-event scope so it can be used within pointerInput.
 */
package com.example.ui.screens

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Keeps intercepting and consuming pointer events for as long as this is
 * awaiting.
 */
internal suspend fun PointerInputScope.awaitAndConsumeAllPointerEvents() {
    // This call never returns normally, because the inner loop never ends.
    awaitPointerEventScope {
        consumeAllPointerEvents()
    }
}
