/*
 * Click handler that calls launchCrmWhatsApp for the lead's phone on the WHATSAPP channel, with an
 * empty string as the third argument.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity

private class LeadWhatsAppAction(
    private val context: Context,
    private val lead: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        launchCrmWhatsApp(context, lead.phone, "", CrmWhatsAppChannel.WHATSAPP)
    }
}
