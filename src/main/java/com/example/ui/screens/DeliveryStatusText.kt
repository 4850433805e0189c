/*
 * Shows a one-line status label for a delivery, built from a state word and a tracking part. The
 * state is approved, failed or pending, checked in that order. The tracking part is the docket
 * number, or a fallback phrase when the docket is blank. The text uses the card's border colour,
 * so the label matches the card frame.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppTokens

private class DeliveryStatusText(
    private val isApproved: Boolean,
    private val delivery: BusinessContactEntity,
    private val isFailed: Boolean,
    private val cardBorderColor: Color,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = when {
                // Approval is checked first, so a record flagged both approved and failed reads as
                // approved.
                isApproved -> {
                    // A blank or whitespace docket gives "APPROVED • HANDOVER ACCEPTED"; docket
                    // "D123" gives "APPROVED • D123".
                    val trackingNumber = delivery.deliveryDocketNo.ifBlank { "HANDOVER ACCEPTED" }
                    "APPROVED • $trackingNumber"
                }
                isFailed -> {
                    val trackingNumber = delivery.deliveryDocketNo.ifBlank { "ISSUE REPORTED" }
                    "FAILED / REVISION • $trackingNumber"
                }
                else -> {
                    // The pending branch covers every delivery that is neither approved nor
                    // failed.
                    val trackingNumber = delivery.deliveryDocketNo.ifBlank { "IN TRANSIT" }
                    "PENDING APPROVAL • $trackingNumber"
                }
            },
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.ExtraBold,
            color = cardBorderColor,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
