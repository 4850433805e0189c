/*
 * Sends the contact a WhatsApp handover confirmation request that names the deal and docket number
 * and asks them to confirm acceptance. Blank fields fall back to "Client", "Services" and "N/A".
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity

internal class HandoverRequestWhatsAppAction(
    private val delivery: BusinessContactEntity,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val clientName = delivery.name.ifBlank { "Client" }
        val dealTitle = delivery.dealTitle.ifBlank { "Services" }
        val docketNo = delivery.deliveryDocketNo.ifBlank { "N/A" }
        // trimIndent removes the common indentation and the blank edge lines; the asterisks in
        // *$dealTitle* render the deal title in WhatsApp bold.
        val waText = """
                                                *HANDOVER CONFIRMATION REQUEST*
                                                Dear $clientName,
                                                
                                                Your order for *$dealTitle* (Docket #$docketNo) has been delivered!
                                                
                                                Please review and confirm your acceptance. Upon approval, your warranty and AMC support contract will activate. Thank you!
                                            """.trimIndent()
        launchDirectWhatsApp(context, delivery.phone, waText)
    }
}
