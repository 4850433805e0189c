/*
 * Compose effect result that reports the keypad as hidden whenever the effect is disposed.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult

class KeypadVisibilityDisposableEffect(
    private val onKeypadVisibilityChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onKeypadVisibilityChange(false)
    }
}
