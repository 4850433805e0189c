/*
 * Puts a one-time code on the clipboard as plain text, then confirms with a notice.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal class CopyOtpAction(
    private val context: Context,
    private val otp: String
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("OTP", otp)
        cm.setPrimaryClip(clip)
        // The notice repeats the full code, so copying 123456 shows "OTP 123456 copied".
        TronConsoleNotifier.notify(context, "OTP $otp copied")
    }
}
