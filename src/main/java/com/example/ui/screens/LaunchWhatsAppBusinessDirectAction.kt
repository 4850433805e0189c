/*
 * Click handler shaped like the plain direct action, but it calls launchWhatsAppBusinessDirect
 * with the stored Context and the message's phone number.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.util.WhatsAppCloudApiService

internal class LaunchWhatsAppBusinessDirectAction(
    private val context: Context,
    private val msg: WhatsAppBusinessMessageEntity
) : () -> Unit {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, msg.phoneNumber)
    }
}
