/*
 * Maps physical-key events to dial-pad actions, acting only on key-down. Dial characters go to the
 * digit callback, Backspace or Delete to the delete callback, and Enter to a call on the fixed
 * slot; returning true consumes the event.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint

/** Physical-keyboard handler for the dial-pad. Digit keys delegate to [handleDigit]. */
internal class DialerKeyHandler(
    private val handleDigit: (String) -> Unit,
    private val handleDelete: () -> Unit,
    private val callSlot: Int,
    private val onCallClick: (number: String, name: String?, slot: Int?) -> Unit,
    private val localInput: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // A zero code point becomes a space, which matches no dial character, so non-typing keys
        // fall through to the key checks.
        val char = if (event.utf16CodePoint != 0) event.utf16CodePoint.toChar() else ' '
        return when {
            char in '0'..'9' || char == '*' || char == '#' || char == '+' -> {
                handleDigit(char.toString())
                true
            }
            event.key == Key.Backspace || event.key == Key.Delete -> {
                handleDelete()
                true
            }
            event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // Blank input still consumes Enter but dials nothing; the name is passed as null.
                if (localInput.value.isNotBlank()) onCallClick(localInput.value, null, callSlot)
                true
            }
            else -> false
        }
    }
}
