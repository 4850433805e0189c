/*
 * Runs as a pointer-input handler that never returns normally.
 */
package com.example

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swallows every pointer event so the content behind stays inert.
 */
suspend fun PointerInputScope.consumePointerEvents() =
    awaitPointerEventScope {
        // The loop has no exit; it ends only when the pointer-input coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        }
    }
