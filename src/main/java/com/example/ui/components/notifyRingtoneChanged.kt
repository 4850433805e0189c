/*
 * Shows a short message saying whether this number now has its own ringtone; a null URI means it
 * was reset.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri

internal fun notifyRingtoneChanged(context: Context, pickedUri: Uri?) {
    TronConsoleNotifier.notify(
        context,
        if (pickedUri == null) "This number rings the usual way again." else "This number now has a ringtone of its own."
    )
}
