/*
 * A no-argument callback bound to one contact; each invocation passes its number, an empty string
 * and the plain WhatsApp channel.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.FamilyDirectoryContact

/** Opens WhatsApp for the contact's number via [launchCrmWhatsApp]. */
private class WhatsAppContactAction(
    private val context: Context,
    private val contact: FamilyDirectoryContact
) : () -> Unit {
    override fun invoke() {
        launchCrmWhatsApp(context, contact.phone, "", CrmWhatsAppChannel.WHATSAPP)
    }
}
