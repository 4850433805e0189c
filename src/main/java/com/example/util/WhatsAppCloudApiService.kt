/*
 * The app's WhatsApp hand-offs and its cloud caller lookup. launchWhatsAppDirect and
 * launchWhatsAppBusinessDirect open a chat with a number in WhatsApp or WhatsApp Business through
 * the api.whatsapp.com deep link, pinned to that app when it is installed and left to the browser
 * otherwise. queryCallerNative is the lookup that the cloud lookup dialog runs on a number: a
 * deliberate (billed) directory lookup, which falls back to the row the caller already holds.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.api.HostingerSyncService
import com.example.data.model.CallerEntity
import kotlinx.coroutines.CoroutineScope

object WhatsAppCloudApiService {
    private const val TAG = "WhatsAppCloudApi"
    private const val CHAT_LINK_PREFIX = "https://api.whatsapp.com/send?phone="

    fun isWhatsAppInstalled(context: Context): Boolean = WhatsAppLocationShare.isWhatsAppInstalled(context)

    fun isWhatsAppBusinessInstalled(context: Context): Boolean = WhatsAppLocationShare.isWhatsAppBusinessInstalled(context)

    fun launchWhatsAppDirect(context: Context, phone: String): Boolean =
        launchChat(context, phone, WhatsAppLocationShare.PACKAGE_WHATSAPP.takeIf { isWhatsAppInstalled(context) })

    fun launchWhatsAppBusinessDirect(context: Context, phone: String): Boolean =
        launchChat(context, phone, WhatsAppLocationShare.PACKAGE_WHATSAPP_BUSINESS.takeIf { isWhatsAppBusinessInstalled(context) })

    /**
     * Looks [phone] up in the caller directory. A number the cloud has no answer for gives
     * [transientFallback], the row already on this phone, if any.
     */
    suspend fun queryCallerNative(
        phone: String,
        context: Context,
        scope: CoroutineScope,
        transientFallback: CallerEntity? = null,
    ): CallerEntity? =
        HostingerSyncService.getCallerFromCloudDeep(context, phone) ?: transientFallback

    /** Opens the chat for [phone]; false when the number has no digits or nothing could open it. */
    private fun launchChat(context: Context, phone: String, packageName: String?): Boolean {
        val digits = phone.filter(Char::isDigit)
        if (digits.isEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(CHAT_LINK_PREFIX + digits)).apply {
            if (packageName != null) setPackage(packageName)
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The WhatsApp chat could not be opened: ${e.javaClass.simpleName}")
            false
        }
    }
}
