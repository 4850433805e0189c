/*
 * Turns a backup Result into a console notification: a confirmation on success, otherwise a
 * message that the profile remains on the phone.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

import kotlin.Result

fun notifyProfileBackupResult(res: Result<Any?>, context: Context) {
    // Every failure gets the same text; the Result's value and exception are not read.
    if (res.isSuccess) {
        TronConsoleNotifier.notify(context, "✅ Your profile is safely backed up.")
    } else {
        TronConsoleNotifier.notify(
            context,
            "We couldn't back up your profile just now. It is still safe on this phone."
        )
    }
}
