/*
 * Draws one lead as a row: a left column with the deal title and an optional note, and the lead's
 * value in green at the right end when it is positive. It reads only the BusinessContactEntity
 * given at construction, so the row shows whatever that entity held when this object was built.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight

private class LeadCardLambda(private val lead: BusinessContactEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width the value text leaves over, so long
            // titles end in an ellipsis instead of pushing the value off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank or whitespace-only title falls back to a fixed label, so this line is
                // never empty; a title of "Website" shows as "[DEAL] Website".
                val dealTxt = if (lead.dealTitle.isNotBlank()) "[DEAL] ${lead.dealTitle}" else "[DEAL] General Inquiry & Services"
                Text(
                    dealTxt,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.5.sp.fluid(),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // When notes are blank the note line is left out, so the card is one line shorter.
                if (lead.notes.isNotBlank()) {
                    Text(
                        "[NOTE] ${lead.notes}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelSm,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Zero or negative values show nothing, and toInt drops the fraction, so 1499.99 shows
            // as ₹1499.
            if (lead.leadValue > 0.0) {
                Text(
                    "₹${lead.leadValue.toInt()}",
                    color = GreenLight,
                    fontSize = 12.5.sp.fluid(),
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
