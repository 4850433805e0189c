/*
 * Callback that copies one caller's notes to the clipboard as annotated text, then shows a
 * confirmation message through the console notifier.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.model.CallerEntity

/**
 * CopyNoteAction - Action to copy note to clipboard.
 */
class CopyNoteAction(
    private val clipboardManager: ClipboardManager,
    private val caller: CallerEntity,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        clipboardManager.setText(AnnotatedString(caller.notes))
        // Runs only after setText returns, so the message follows the copy.
        TronConsoleNotifier.notify(context, "Note copied to clipboard")
    }
}
