/*
 * Counterpart of ContactWhatsAppAction that differs only in the launcher: it calls
 * launchWhatsAppBusinessDirect with the captured Context and the contact's phone.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.util.WhatsAppCloudApiService

internal class ContactWhatsAppBusinessAction(
    private val context: Context,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, contact.phone)
    }
}
