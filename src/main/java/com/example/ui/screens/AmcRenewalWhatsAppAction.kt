/*
 * Builds a renewal notice for one client's maintenance contract when invoked, then hands the text
 * and the client's phone to launchDirectWhatsApp.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.util.CrmPipelineBoard

internal class AmcRenewalWhatsAppAction(
    private val client: BusinessContactEntity,
    private val amcFee: Double,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only fields fall back to fixed wording, so the message never shows a
        // blank name, company, renewal date or terms.
        val clientName = client.name.ifBlank { "Client" }
        val companyName = client.company.ifBlank { "our team" }
        // When hasAgreedFee accepts amcFee, the feeLabel text gets a "/year" suffix; any other fee
        // prints "to be agreed".
        val feeStr =
            if (CrmPipelineBoard.hasAgreedFee(amcFee)) {
                "${CrmPipelineBoard.feeLabel(amcFee)}/year"
            } else {
                "to be agreed"
            }
        val dateStr = client.amcRenewalDate.ifBlank { "In 1 Year" }
        val terms = client.amcServiceTerms.ifBlank { "Priority support & maintenance." }

        val message = """
            *ANNUAL MAINTENANCE CONTRACT (AMC) RENEWAL NOTICE*
            Dear $clientName,
            
            Greetings from $companyName!
            
            *AMC Retainer:* $feeStr
            *Next Renewal Date:* $dateStr
            *SLA Terms:* $terms
            
            We are happy to continue ensuring your systems run uninterrupted. Thank you for your business!
        """.trimIndent()

        launchDirectWhatsApp(context, client.phone, message)
    }
}

/** Sends [client] the AMC renewal notice on WhatsApp (the AMC card's "Remind" button). */
internal fun sendAmcRenewalReminder(context: Context, client: BusinessContactEntity, amcFee: Double) =
    AmcRenewalWhatsAppAction(client, amcFee, context)()
