/*
 * Copies a thread's raw sender address to the clipboard, then shows a notice that names the copied
 * address.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.example.ui.components.TronConsoleNotifier
import com.example.util.SafeLog

internal class CopySenderAddressAction(
    private val context: Context,
    private val thread: GroupedMessageThread
) : () -> Unit {
    override fun invoke() {
        // An exception from the clipboard lookup, the cast, the copy or the notifier is caught and
        // logged as a warning, so a failed copy does not propagate to the click caller.
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Sender Address", thread.rawAddress)
            cm.setPrimaryClip(clip)
            TronConsoleNotifier.notify(context, "Copied ${thread.rawAddress}")
        } catch (e: Exception) {
            SafeLog.w("MessagesScreen", "Could not copy the sender address", e)
        }
    }
}
