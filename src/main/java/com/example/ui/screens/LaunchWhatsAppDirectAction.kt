/*
 * Click handler that calls WhatsAppCloudApiService.launchWhatsAppDirect with the stored Context
 * and the message's phone number.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.util.WhatsAppCloudApiService

internal class LaunchWhatsAppDirectAction(
    private val context: Context,
    private val msg: WhatsAppBusinessMessageEntity
) : () -> Unit {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppDirect(context, msg.phoneNumber)
    }
}
