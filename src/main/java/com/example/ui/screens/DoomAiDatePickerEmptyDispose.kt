/*
 * A disposal result that does nothing, for effects needing no cleanup.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Empty [DisposableEffectResult]. */
private class DoomAiDatePickerEmptyDispose : DisposableEffectResult {
    override fun dispose() {}
}
