/*
 * The places a saved message can be sent with: WhatsApp and WhatsApp Business when installed, the
 * phone's SMS app when one answers smsto: links, and the system share sheet. hintFor tells the
 * person what happens to a message's picture on the chosen target.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object TemplateShareHelper {
    const val TARGET_WHATSAPP = "whatsapp"
    const val TARGET_WHATSAPP_BUSINESS = "whatsapp_business"
    const val TARGET_SMS = "sms"
    const val TARGET_SHARE_SHEET = "share_sheet"

    /** One way to send a message; packageName is null where the system picks the app. */
    data class ShareTarget(
        val id: String,
        val appName: String,
        val packageName: String?
    )

    fun availableTargets(context: Context): List<ShareTarget> {
        val targets = mutableListOf<ShareTarget>()
        if (WhatsAppLocationShare.isWhatsAppInstalled(context)) {
            targets += ShareTarget(TARGET_WHATSAPP, "WhatsApp", WhatsAppLocationShare.PACKAGE_WHATSAPP)
        }
        if (WhatsAppLocationShare.isWhatsAppBusinessInstalled(context)) {
            targets += ShareTarget(TARGET_WHATSAPP_BUSINESS, "WhatsApp Business", WhatsAppLocationShare.PACKAGE_WHATSAPP_BUSINESS)
        }
        val smsApp = runCatching {
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).resolveActivity(context.packageManager)
        }.getOrNull()
        if (smsApp != null) {
            targets += ShareTarget(TARGET_SMS, "SMS", smsApp.packageName)
        }
        targets += ShareTarget(TARGET_SHARE_SHEET, "Other apps", null)
        return targets
    }

    /** What the person should know before sending with [target]; null when nothing needs saying. */
    fun hintFor(target: ShareTarget, imageInMessage: Boolean): String? = when {
        !imageInMessage -> null
        target.id == TARGET_SMS -> "SMS carries only the words; the picture stays behind."
        target.id == TARGET_WHATSAPP || target.id == TARGET_WHATSAPP_BUSINESS ->
            "The picture goes with the message; WhatsApp asks you to tap send."
        else -> "The app you pick decides whether the picture goes along."
    }
}
