/*
 * Turns a contact-restore Result into a popup: a standard note with the count on success, or a
 * critical warning with the error on failure.
 */
package com.example

import android.content.Context
import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier

private fun showRestoreResult(res: kotlin.Result<Int>, context: Context) {
    if (res.isSuccess) {
        // A null success value is shown as 0 contacts.
        val count = res.getOrNull() ?: 0
        TronConsoleNotifier.notify(
            context = context,
            message = "✅ $count contacts are back on this phone.",
            importance = PopupImportance.STANDARD
        )
    } else {
        // A failure whose exception carries no message is shown as "No contacts found".
        val errorMsg = res.exceptionOrNull()?.message ?: "No contacts found"
        TronConsoleNotifier.notify(
            context = context,
            message = "⚠️ Restore failed: $errorMsg",
            importance = PopupImportance.CRITICAL
        )
    }
}
