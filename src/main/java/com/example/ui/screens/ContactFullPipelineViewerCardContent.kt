/*
 * Renders one enquiry as a compact card: a full-width column whose first row pairs the title with
 * a tinted status chip, followed by an optional requirement line and a row with optional budget
 * and quotation figures. Each optional line appears only when its field holds a value, so an
 * enquiry with a blank requirement, zero budget and blank quotation shows just the title row.
 * Under the Tron theme style the column gets a radiant plate background; otherwise it is drawn
 * bare.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.EnquiryEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronSurface

/**
 * Being a private ColumnScope extension, it can only be called from inside a Column body within
 * this file.
 */
@Composable
private fun ColumnScope.ContactFullPipelineViewerCardContent(
    enq: EnquiryEntity
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (WhoCallerThemeStyle.isTron()) {
                // The plate modifier comes before padding, so the background spans the whole card
                // and the 10 dp inset only moves the content.
                Modifier.tronRadiantPlate(
                    cornerRadius = 12.dp,
                    backgroundColor = tronSurface.copy(alpha = 0.88f)
                )
            } else Modifier)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // row 1 title + status badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = enq.title,
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.Bold
                )

                // This is an exact string match, so any other status, including a differently
                // cased one, gets the second tint.
                val isConverted = enq.status == "CONVERTED_LEAD"
                Surface(
                    shape = enquiryPanelShape(AppShape.chip, 8.dp),
                    color = (if (isConverted) Color(0xFFEA580C) else Color(0xFF0284C7)).copy(alpha = 0.15f),
                    content = ContactEnquiryStatusContent(enq)
                )
            }

            if (enq.requirement.isNotBlank()) {
                Text(
                    text = enq.requirement,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A zero or negative budget hides this text; with SpaceBetween, a budget or quote
                // shown alone sits at the start of the row.
                if (enq.budget > 0) {
                    Text(
                        text = "Budget: ₹${enq.budget.toInt()}",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The quote shows whenever its number is non-blank, so a zero amount still prints
                // as ₹0.
                if (enq.quotationNumber.isNotBlank()) {
                    Text(
                        text = "Quote: ${enq.quotationNumber} (₹${enq.quotationAmount.toInt()})",
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF059669)
                    )
                }
            }
        }
}
