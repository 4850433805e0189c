/*
 * Copies a message's body to the system clipboard as plain text when invoked, then shows a short
 * confirmation through the console notifier.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.example.data.model.SmsEntity
import com.example.ui.components.TronConsoleNotifier

internal class CopyMessageAction(
    private val context: Context,
    private val msg: SmsEntity
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label only describes the clip; what gets pasted is the message body.
        val clip = ClipData.newPlainText("SMS Message", msg.body)
        cm.setPrimaryClip(clip)
        TronConsoleNotifier.notify(context, "Message copied")
    }
}
