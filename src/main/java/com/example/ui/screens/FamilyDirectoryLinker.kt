/*
 * Opens the apps a family directory contact is reached through: the phone's call screen (the dial
 * pad when CALL_PHONE is not granted), WhatsApp and WhatsApp Business. Each answers whether the app
 * could be opened, so the directory can say so when it could not.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import com.example.util.SafeLog
import com.example.util.WhatsAppCloudApiService

internal object FamilyDirectoryLinker {
    private const val TAG = "FamilyDirectoryLinker"

    /** Calls [phone]; false when the number is blank or no app took the call. */
    fun openCall(context: Context, phone: String): Boolean {
        if (phone.isBlank()) return false
        val canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        val intent = Intent(if (canCall) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The call could not be started", e)
            false
        }
    }

    /** Opens a WhatsApp chat with [phone]. */
    fun openWhatsApp(context: Context, phone: String): Boolean =
        phone.isNotBlank() && WhatsAppCloudApiService.launchWhatsAppDirect(context, phone)

    /** Opens a WhatsApp Business chat with [phone]. */
    fun openWhatsAppBusiness(context: Context, phone: String): Boolean =
        phone.isNotBlank() && WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, phone)
}
