/*
 * Shows a standard-importance console popup saying whether a number's own ringtone was set or
 * cleared.
 */
package com.example

import android.content.Context
import android.net.Uri

import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier

private fun announceRingtoneChange(context: Context, pickedUri: Uri?) {
    TronConsoleNotifier.notify(
        context,
        if (pickedUri == null) "This number rings the usual way again."
        else "This number now has a ringtone of its own.",
        importance = PopupImportance.STANDARD,
    )
}
