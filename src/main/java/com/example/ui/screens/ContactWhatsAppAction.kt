/*
 * A no-argument handler that passes the captured Context and the contact's phone to
 * WhatsAppCloudApiService.launchWhatsAppDirect each time it is invoked.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.util.WhatsAppCloudApiService

internal class ContactWhatsAppAction(
    private val context: Context,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppDirect(context, contact.phone)
    }
}
