/*
 * Consumes every pointer change in an endless loop, so touches never reach handlers further along.
 */
package com.example

import androidx.compose.ui.input.pointer.PointerInputScope

class PointerEventConsumer {
    suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            }
        }
    }
}
