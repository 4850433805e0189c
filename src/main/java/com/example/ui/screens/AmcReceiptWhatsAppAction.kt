/*
 * Builds a WhatsApp delivery receipt and AMC agreement message for one contact and sends it
 * through launchDirectWhatsApp when invoked. Each blank contact field is swapped for a fixed
 * fallback phrase. The settled amount is shown as a whole rupee figure, and the fee line depends
 * on whether CrmPipelineBoard reports an agreed fee.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.util.CrmPipelineBoard

internal class AmcReceiptWhatsAppAction(
    private val delivery: BusinessContactEntity,
    private val fulfilledAmt: Double,
    private val amcFee: Double,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val clientName = delivery.name.ifBlank { "Client" }
        val company = delivery.company.ifBlank { "our services" }
        val dealTitle = delivery.dealTitle.ifBlank { "Completed Services" }
        val docketNo = delivery.deliveryDocketNo.ifBlank { "Handover Confirmed" }
        // toInt truncates toward zero instead of rounding, so 1499.99 prints as ₹1499 and NaN
        // prints as ₹0.
        val settledVal = fulfilledAmt.toInt()
        val renewalText = delivery.amcRenewalDate.ifBlank { "In 1 Year" }
        // When hasAgreedFee accepts amcFee, this line is feeLabel's text followed by "/year";
        // otherwise it is the literal "to be agreed".
        val fee = if (CrmPipelineBoard.hasAgreedFee(amcFee)) "${CrmPipelineBoard.feeLabel(amcFee)}/year" else "to be agreed"
        val terms = delivery.amcServiceTerms.ifBlank { "Priority assistance & maintenance checkups included." }

        // trimIndent removes the shared leading whitespace and the blank first and last lines, so
        // the message starts at its heading; asterisks are WhatsApp bold markers.
        val waText = """
                                                *DELIVERY RECEIPT & AMC AGREEMENT*
                                                Dear $clientName,
                                                
                                                Thank you for choosing $company!
                                                
                                                *Order / Deal:* $dealTitle
                                                *Docket / Tracking:* $docketNo
                                                *Total Settled:* ₹$settledVal
                                                
                                                * [AMC] Annual Maintenance Contract (AMC) Enrolled:*
                                                *AMC Renewal Date:* $renewalText
                                                *AMC Retainer Fee:* $fee
                                                *Support SLA:* $terms
                                                
                                                We look forward to maintaining your long-term success!
                                            """.trimIndent()
        launchDirectWhatsApp(context, delivery.phone, waText)
    }
}
