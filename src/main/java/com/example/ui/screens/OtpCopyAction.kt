/*
 * Copies an extracted code to the system clipboard as plain text labelled "OTP", then shows a
 * notice that names the copied value; it runs as a no-argument callback.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.example.ui.components.TronConsoleNotifier

class OtpCopyAction(
    private val context: Context,
    private val extractedOtp: String
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("OTP", extractedOtp)
        clipboard.setPrimaryClip(clip)
        TronConsoleNotifier.notify(context, "OTP $extractedOtp copied")
    }
}
