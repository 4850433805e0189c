/*
 * Renders one quoted client as a card inside the caller's Column. The card has a header with tag
 * and status chips, a timestamp and edit/delete actions, then a tappable avatar-and-name row with
 * the quoted amount, then a details panel, then three deal buttons. All data comes from the single
 * contact passed in. The composable keeps no state of its own: every user action is handed back
 * through a callback lambda, or through openDealAction with the supplied context. The theme check
 * at the top decides whether the whole card sits on the radiant plate background.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import com.example.ui.components.TronIcon
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface

/**
 * Card content for a quoted client: header with tags and edit/delete actions,
 * client row with avatar and amount, details panel and deal action buttons.
 */
@Composable
internal fun ColumnScope.QuotationsCardContent(
    contact: BusinessContactEntity,
    onEditContact: (BusinessContactEntity) -> Unit,
    onDeleteQuotation: ((BusinessContactEntity) -> Unit)?,
    onCallerClick: (String, String) -> Unit,
    haptic: HapticFeedback,
    onSendToDeals: (BusinessContactEntity) -> Unit,
    onOpenCloseDeal: (BusinessContactEntity) -> Unit,
    context: Context,
    onMarkLost: (BusinessContactEntity) -> Unit
) {
    // Under the Tron style, the card gets tronRadiantPlate with a 10.dp value and the surface
    // color at 0.88 alpha. Otherwise it gets the empty Modifier, so the then() call below adds
    // nothing.
    val baseCardBg = if (WhoCallerThemeStyle.isTron()) Modifier.tronRadiantPlate(
        10.dp,
        TronSurface.copy(alpha = 0.88f),
    ) else Modifier

    // Modifier order matters here. The background is applied before the padding, so it covers the
    // full card and only the content is inset by 10.dp. Swapping the two would shrink the
    // background inside the padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(baseCardBg)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── DENSE QUOTATION HEADER ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is the left group of the header. SpaceBetween on the parent row pushes it and
            // the timestamp/actions group to opposite edges.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = IndigoLight.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, pipelineConsoleEdge(IndigoLight.copy(alpha = 0.35f)))
                ) {
                    QuotationNumberLabel(contact)()
                }
                Surface(
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
                ) {
                    QuotationStableIdLabel(contact)()
                }
            }
            // This is the right-hand group. Both icon buttons hand the whole contact entity to
            // their callbacks, not just an identifier.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = formatTimestamp(contact.quotationSentTimestamp),
                    fontSize = AppTokens.Type.labelSm,
                    color = MaterialTheme.colorScheme.outline
                )
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = { onEditContact(contact) },
                    modifier = Modifier.size(28.dp)
                ) { EditIcon() }
                // The delete button is omitted entirely, not disabled, when the caller passes null
                // for onDeleteQuotation. Screens that should not offer deletion therefore just
                // pass null.
                if (onDeleteQuotation != null) {
                    IconButton(
                        onClick = { onDeleteQuotation(contact) },
                        modifier = Modifier.size(28.dp)
                    ) { DeleteIcon() }
                }
            }
        }

        Spacer(modifier = Modifier.height(5.dp))

        // Avatar, client name and quoted amount
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The avatar and the name column below run the same click code: a long-press haptic,
            // then onCallerClick with phone first and name second. Tapping either one opens the
            // same caller view.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(IndigoLight)
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(contact.phone, contact.name)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty name gives "", and a leading space gives " ". Both are
                // blank, so the avatar falls back to "Q". A name such as "ravi" shows "R".
                Text(
                    text = contact.name.take(1).ifBlank { "Q" }.uppercase(),
                    color = Color.White,
                    fontSize = AppTokens.Type.bodyLg,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives this column all the width the avatar and amount leave over, which
            // keeps the amount pinned to the right edge. The single-line ellipsis stops long names
            // from squeezing the amount.
            Column(modifier = Modifier.weight(1f).clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onCallerClick(contact.phone, contact.name)
            }) {
                pipelineConsoleText(
                    text = contact.name.ifBlank { "Client" },
                    tronColor = TronGold,
                    style = LocalTextStyle.current.copy(
                        fontSize = 13.5.sp.fluid(),
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The phone number is shown only inside this company line. A contact with a blank
                // company therefore shows its name but no phone.
                if (contact.company.isNotBlank()) {
                    Text(
                        text = "${contact.company} • ${contact.phone}",
                        fontSize = AppTokens.Type.labelMd,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // A positive quotationAmount is preferred. Zero or a negative value falls back to
            // leadValue. For example, quotationAmount 0 with leadValue 25000 gives "₹25000".
            val amountValue = if (contact.quotationAmount > 0) contact.quotationAmount else contact.leadValue
            // The amount is converted with toInt before display, so any fractional part is dropped
            // rather than rounded.
            Text(
                text = "₹${amountValue.toInt()}",
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.ExtraBold,
                color = GreenLight
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // The details panel spans the full width and uses the same chip shape and edge styling as
        // the status chip. This keeps the panel consistent with the header chips.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = pipelinePanelShape(AppShape.chip, 8.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
        ) {
            QuotationsDetailsBody(contact)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Deal action buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button calls onSendToDeals and then onOpenCloseDeal with the same contact, in
            // that order, so the send callback has already run when the close-deal flow is asked
            // to open. The weights 1.6, 0.9 and 0.6 share out the row's width after the 4.dp gaps.
            // That gives this button about 52 percent, the next about 29 percent and the last
            // about 19 percent.
            Button(
                onClick = {
                    onSendToDeals(contact)
                    onOpenCloseDeal(contact)
                },
                modifier = Modifier.weight(1.6f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(6.dp, 2.dp)
            ) {
                SendToDealsLabel()
            }
            // This button never touches the screen callbacks. It passes the contact and the
            // Context given to this composable to openDealAction.
            Button(
                onClick = { openDealAction(contact, context) },
                modifier = Modifier.weight(0.9f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(4.dp, 2.dp)
            ) {
                OpenDealLabel()
            }
            // The outlined style sets the lost action apart from the two green filled buttons. It
            // has the narrowest share of the row and only forwards the contact to onMarkLost.
            OutlinedButton(
                onClick = { onMarkLost(contact) },
                modifier = Modifier.weight(0.6f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(4.dp, 2.dp)
            ) { MarkLostLabel() }
        }
    }
}

/** "dd MMM, hh:mm a" in the device's zone and locale; "—" for a quotation never sent (0). */
private fun formatTimestamp(millis: Long): String =
    if (millis <= 0L) "—"
    else java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(millis))

@Composable
internal fun EditIcon() {
    TronIcon(Icons.Default.Edit, contentDescription = "Edit quotation", modifier = Modifier.size(16.dp))
}

@Composable
internal fun DeleteIcon() {
    TronIcon(Icons.Default.Delete, contentDescription = "Delete quotation", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
}

/** The quotation's number, amount and notes. */
@Composable
private fun QuotationsDetailsBody(contact: BusinessContactEntity) {
    Column(Modifier.padding(8.dp)) {
        Text("Quotation ${contact.quotationNumber.ifBlank { "—" }}", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold)
        if (contact.quotationNotes.isNotBlank()) {
            Text(contact.quotationNotes, fontSize = AppTokens.Type.labelMd, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SendToDealsLabel() {
    Text("Send to Deals", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = Color.White)
}

@Composable
private fun OpenDealLabel() {
    Text("Call", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = Color.White)
}

@Composable
private fun MarkLostLabel() {
    Text("Lost", fontSize = AppTokens.Type.labelMd)
}

/** Opens the dialer on the client's number, to talk the deal through. */
private fun openDealAction(contact: BusinessContactEntity, context: Context) {
    val dial = android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + contact.phone))
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(dial) }
}
