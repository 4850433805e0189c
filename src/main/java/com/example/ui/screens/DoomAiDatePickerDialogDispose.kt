/*
 * Closes a platform date picker dialog when its Compose effect is disposed, so it does not stay on
 * screen.
 */
package com.example.ui.screens

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that dismisses the dialog when it leaves
 * composition.
 */
private class DoomAiDatePickerDialogDispose(
    private val dialog: DatePickerDialog,
) : DisposableEffectResult {
    override fun dispose() {
        // A dialog already closed is left alone.
        if (dialog.isShowing) dialog.dismiss()
    }
}
