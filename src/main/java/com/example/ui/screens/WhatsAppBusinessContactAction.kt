/*
 * Same shape as the plain WhatsApp action, differing only in passing the WHATSAPP_BUSINESS channel
 * constant to launchCrmWhatsApp.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.FamilyDirectoryContact

/** Opens WhatsApp Business for the contact's number via [launchCrmWhatsApp]. */
private class WhatsAppBusinessContactAction(
    private val context: Context,
    private val contact: FamilyDirectoryContact
) : () -> Unit {
    override fun invoke() {
        launchCrmWhatsApp(context, contact.phone, "", CrmWhatsAppChannel.WHATSAPP_BUSINESS)
    }
}
