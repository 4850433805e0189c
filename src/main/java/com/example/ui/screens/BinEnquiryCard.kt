/*
 * Draws one card for an enquiry that sits in the deleted-items bin, inside a caller-supplied
 * Column. The top row shows a "Deleted" badge, the enquiry ID and a purge countdown. Below it come
 * the title, the client with a phone label and, when present, the requirement, each with its own
 * fallback text. For the phone label, the raw number is first formatted by
 * PhoneNumberNormalizer.formatDisplay, and both the raw and formatted forms are passed to
 * CrmPipelineBoard.phoneLabel. The two buttons act differently: Restore hands the enquiry straight
 * to onRestoreEnquiry, while Delete Permanent only writes it into shared state for whatever
 * observes that state to act on.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.EnquiryEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronSurface
import com.example.util.CrmPipelineBoard
import com.example.util.PhoneNumberNormalizer

/**
 * daysLeft and enqId are displayed exactly as given, with no calculation or validation here.
 * Because itemToDeletePermanently is typed MutableState<Any?>, the same holder can serve other
 * item kinds, and this card only ever writes its own enquiry into it.
 */
@Composable
internal fun ColumnScope.BinEnquiryCard(
    enq: EnquiryEntity,
    daysLeft: Int,
    enqId: String,
    onRestoreEnquiry: (EnquiryEntity) -> Unit,
    itemToDeletePermanently: MutableState<Any?>
) {
    // The theme style is read once per composition to choose the card background. Both branches
    // apply 10.dp padding, so the content inset is the same with or without the radiant plate.
    val isTron = WhoCallerThemeStyle.isTron()
    Column(
        modifier = if (isTron)
            Modifier.tronRadiantPlate(10.dp, TronSurface.copy(alpha = 0.88f)).padding(10.dp)
        else
            Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Row 1: status badge + ID badge + days-left badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two badges are grouped in an inner Row so that SpaceBetween in the outer row
            // pushes only the countdown text to the far end.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Bin status badge
                Surface(
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    color = Color(0xFFEA580C).copy(alpha = 0.12f)
                ) {
                    Text(
                        text       = "Deleted",
                        fontSize   = 9.sp,
                        fontWeight = FontWeight.Bold,
                        color      = Color(0xFFEA580C),
                        modifier   = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                // Enquiry ID badge
                Surface(
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    color  = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Text(
                        text     = enqId,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        color    = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }

            // Auto-purge countdown
            val timeColor = if (daysLeft < 7) {
                // Fewer than 7 days left turns the countdown red. For example, 6 gives DangerLight
                // and 7 gives outline. Zero or negative values also take the danger colour and are
                // printed unchanged, such as "Auto-purges in 0 days".
                DangerLight
            } else {
                MaterialTheme.colorScheme.outline
            }
            Text(
                text       = "Auto-purges in $daysLeft days",
                color      = timeColor,
                fontSize   = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(6.dp))

        // ── Row 2: Title
        Text(
            text       = enq.title.ifBlank { "Customer Enquiry" },
            color      = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize   = 13.sp,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis
        )

        // ── Row 3: Client and phone, then requirement (if any)
        Text(
            text     = "${enq.name.ifBlank { "Client" }} • ${CrmPipelineBoard.phoneLabel(enq.phone, PhoneNumberNormalizer.formatDisplay(enq.phone))}",
            color    = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp
        )
        // A blank or whitespace-only requirement removes this line entirely, so card height varies
        // between enquiries instead of reserving an empty row.
        if (enq.requirement.isNotBlank()) {
            Text(
                text     = enq.requirement,
                color    = MaterialTheme.colorScheme.outline,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(8.dp))

        // ── Actions Row (Delete Permanent & Restore)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Nothing is deleted here. The click only stores this enquiry in the shared state, and
            // setting it again with the same enquiry leaves the value unchanged.
            OutlinedButton(
                onClick = { itemToDeletePermanently.value = enq },
                modifier = Modifier.height(48.dp),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(8.dp, 2.dp)
            ) {
                Text(
                    text = "Delete Permanent",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The fixed 8.dp gap keeps the destructive and restore actions apart, since
            // Arrangement.End packs both buttons against the right edge.
            Spacer(Modifier.width(8.dp))
            // Restore Action
            Button(
                onClick = { onRestoreEnquiry(enq) },
                modifier = Modifier.height(48.dp),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(10.dp, 2.dp)
            ) {
                // Restore passes along the exact EnquiryEntity instance the card was composed
                // with, so the caller receives the same fields that were displayed.
                Text(
                    text = "Restore",
                    fontSize = 11.sp
                )
            }
        }
    }
}
