/*
 * Turns a backup result into one of two console notices for the user.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun showBackupResult(res: Result<Unit>, context: Context) {
    // Every failure gets the same message, whatever its exception.
    if (res.isSuccess) {
        TronConsoleNotifier.notify(context, "✅ Your profile is safely backed up.")
    } else {
        TronConsoleNotifier.notify(context, "We couldn't back up your profile just now. It is still safe on this phone.")
    }
}
