/*
 * Opens a WhatsApp chat from the CRM cards with a message already typed. crmWhatsAppIntent builds
 * the api.whatsapp.com chat link for the channel's app (null for a number without digits);
 * launchCrmWhatsApp starts it, falling back to the browser when that app is missing, and
 * launchDirectWhatsApp does the same for WhatsApp itself. The user is told when no chat opened.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.ui.components.TronConsoleNotifier
import com.example.util.SafeLog

private const val TAG = "CrmWhatsApp"

/** The chat link for [phone] in the [channel] app with [message] typed in; null when [phone] has no digits. */
fun crmWhatsAppIntent(phone: String, message: String, channel: CrmWhatsAppChannel): Intent? {
    val digits = phone.filter(Char::isDigit)
    if (digits.isEmpty()) return null
    val link = "https://api.whatsapp.com/send?phone=$digits" +
        if (message.isNotBlank()) "&text=" + Uri.encode(message) else ""
    return Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(channel.packageName)
}

/** Opens [phone]'s chat in the [channel] app with [message] typed in; false when it could not. */
fun launchCrmWhatsApp(context: Context, phone: String, message: String, channel: CrmWhatsAppChannel): Boolean {
    val intent = crmWhatsAppIntent(phone, message, channel)
    if (intent == null) {
        TronConsoleNotifier.notify(context, "This contact has no number to open in ${channel.label}.")
        return false
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The app first; without it the same link opens in the browser.
    for (candidate in listOf(intent, Intent(intent).setPackage(null))) {
        try {
            context.startActivity(candidate)
            return true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ${channel.label} chat could not be opened: ${e.javaClass.simpleName}")
        }
    }
    TronConsoleNotifier.notify(context, "${channel.label} could not be opened right now.")
    return false
}

/** Opens [phone]'s WhatsApp chat with [message] typed in. */
fun launchDirectWhatsApp(context: Context, phone: String, message: String): Boolean =
    launchCrmWhatsApp(context, phone, message, CrmWhatsAppChannel.WHATSAPP)
