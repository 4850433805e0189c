/*
 * Swallows all pointer input in a loop, so gestures never reach other handlers.
 */
package com.example.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Reads every pointer event coming through and consumes all of its changes.
 */
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // The loop has no exit; it stops only when the coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
