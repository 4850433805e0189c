/*
 * Draws one AMC client card. The card has a header, an identity row, a footer panel and a row of
 * action buttons. The class keeps no state of its own. Every value it reads comes from its
 * constructor, and most taps are passed to the callbacks it was given. Two buttons work
 * differently: 360 writes the client into the shared MutableState, and Remind calls
 * sendAmcRenewalReminder with the stored Context and fee. Because of this, what the card shows and
 * does depends only on the values captured when the instance was built.
 */
package com.example.ui.screens

import android.content.Context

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.example.ui.theme.BlueLight
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronSurface
import com.example.ui.theme.VideoActionOrange
import com.example.util.CrmPipelineBoard

/**
 * Holds the inputs for one card as read-only values. isDue switches the accent colours between
 * orange and indigo. A null onDeleteAmc hides the delete icon. amcFee controls both the fee label
 * and the reminder that is sent.
 */
internal class AmcClientCardContent(
    val isDue: Boolean,
    val client: BusinessContactEntity,
    val onEditAmc: (BusinessContactEntity) -> Unit,
    val onDeleteAmc: ((BusinessContactEntity) -> Unit)?,
    val onCallerClick: (String, String) -> Unit,
    val haptic: HapticFeedback,
    val amcFee: Double,
    val context: Context,
    val onStartNewLead: (BusinessContactEntity) -> Unit,
    val onDirectCall: (String) -> Unit,
    val selected360ClientDelegate: MutableState<BusinessContactEntity?>,
) {
    /**
     * Because invoke is an operator, an instance can be called like a function from inside a
     * ColumnScope. The whole card is built as one Column, top to bottom: header, identity row,
     * footer, then buttons. The fixed spacers between them are 5, 5 and 6 dp.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The Tron theme draws the card body as a radiant plate
        val cardRadiateModifier =
            if (WhoCallerThemeStyle.isTron()) {
                // Other themes get the plain Modifier here, so the Column chain below adds nothing
                // extra for them.
                Modifier.tronRadiantPlate(10.dp, TronSurface.copy(alpha = 0.88f))
            } else {
                Modifier
            }
        // The plate modifier is applied before the padding. This means the 10 dp of padding is
        // drawn inside the plate instead of outside it.
        Column(
            modifier = Modifier.fillMaxWidth().then(cardRadiateModifier).padding(10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // SpaceBetween keeps the badges on the left and the renewal controls on the right,
            // however wide the card is.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge fill uses 0.15 alpha when the client is due and 0.12 otherwise.
                    // Its border colour uses 0.35 alpha in both cases and goes through
                    // pipelineConsoleEdge.
                    Surface(
                        shape = RoundedCornerShape(5.dp),
                        color = if (isDue) VideoActionOrange.copy(alpha = 0.15f) else IndigoLight.copy(alpha = 0.12f),
                        border = BorderStroke(
                            1.dp,
                            pipelineConsoleEdge(
                                if (isDue) VideoActionOrange.copy(alpha = 0.35f) else IndigoLight.copy(alpha = 0.35f)
                            )
                        )
                    ) {
                        AmcClientBadgeContent(isDue, client)
                    }
                    Surface(
                        shape = pipelinePanelShape(AppShape.chip, 8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(
                            1.dp,
                            pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)
                        )
                    ) {
                        AmcClientTitleContent(client)
                    }
                }
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty or whitespace-only renewal date falls back to a fixed phrase. For
                    // example, "" displays as "Renewal: In 1 Year".
                    val amcRenewalDisplay = client.amcRenewalDate.ifBlank { "In 1 Year" }
                    // The renewal text uses the same due flag as the badge, so both turn orange
                    // together.
                    Text(
                        text = "Renewal: $amcRenewalDisplay",
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.Bold,
                        color = if (isDue) VideoActionOrange else MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // This pencil icon and the Edit button further down call the same onEditAmc
                    // callback with the same client.
                    IconButton(
                        onClick = { onEditAmc(client) },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit AMC", modifier = Modifier.size(16.dp))
                    }
                    // The nullable callback is copied into a local value. The null check and the
                    // click lambda then use the same reference, and the call needs no safe-call
                    // operator.
                    val onDeleteAmc = onDeleteAmc
                    if (onDeleteAmc != null) {
                        IconButton(
                            onClick = { onDeleteAmc(client) },
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete AMC", modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar and the name column share one tap handler. Each tap fires a
                // long-press haptic first, then calls onCallerClick with the phone and the name,
                // in that order.
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(IndigoLight).clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(client.phone, client.name)
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) on an empty name returns "", and a name starting with a space
                    // returns " "; ifBlank turns both into "A". For example, "ravi" becomes "r"
                    // and then shows as "R".
                    val firstChar = client.name.take(1).ifBlank { "A" }
                    Text(
                        text = firstChar.uppercase(),
                        fontSize = AppTokens.Type.bodyLg,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives this column all the width left over after the avatar, the
                // spacer and the fee text. A long name is therefore cut with an ellipsis and does
                // not push the fee off the card.
                Column(
                    modifier = Modifier.weight(1.0f).clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(client.phone, client.name)
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank name shows the generic label. The avatar above shows "A" in the same
                    // case.
                    Text(
                        text = client.name.ifBlank { "AMC Client" },
                        fontSize = fluid(13.5.sp),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The phone number appears only together with a company. When the company is
                    // blank, the whole second line is left out, including the phone.
                    if (client.company.isNotBlank()) {
                        Text(
                            text = client.company + " • " + client.phone,
                            fontSize = AppTokens.Type.labelMd,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // CrmPipelineBoard.hasAgreedFee decides between two texts. If the fee counts as
                // agreed, feeLabel formats it and "/yr" is appended. Otherwise a fixed placeholder
                // is shown instead of any amount.
                Text(
                    text = if (CrmPipelineBoard.hasAgreedFee(amcFee)) "${CrmPipelineBoard.feeLabel(amcFee)}/yr" else "Fee to be agreed",
                    fontSize = AppTokens.Type.bodyLg,
                    fontWeight = FontWeight.ExtraBold,
                    color = GreenLight
                )
            }
            Spacer(modifier = Modifier.height(5.dp))
            // The footer panel uses the same chip shape and edge treatment as the title chip in
            // the header. Only the fill differs: surface here, surfaceVariant there.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    1.dp,
                    pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)
                )
            ) {
                AmcFooterContent(client)
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The button weights are 1, 0.9, 0.9, 0.9 and 0.7, which add up to 4.4. After the four
            // 4 dp gaps (16 dp), 360 gets about 23% of the remaining width, each middle button
            // about 20%, and Call about 16%.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This button only sets the shared state. Whatever observes
                // selected360ClientDelegate is expected to react to the new client. If the same
                // client is set again, no change is seen.
                Button(
                    onClick = { selected360ClientDelegate.value = client },
                    modifier = Modifier.weight(1.0f).height(AppTokens.Button.height),
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text("360", fontSize = AppTokens.Type.labelSm, maxLines = 1)
                }
                Button(
                    onClick = { onEditAmc(client) },
                    modifier = Modifier.weight(0.9f).height(AppTokens.Button.height),
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = IndigoLight),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text("Edit", fontSize = AppTokens.Type.labelSm, maxLines = 1)
                }
                // The reminder receives the same amcFee the card displays. What the message says
                // about the fee therefore follows the value this card was given.
                Button(
                    onClick = { sendAmcRenewalReminder(context, client, amcFee) },
                    modifier = Modifier.weight(0.9f).height(AppTokens.Button.height),
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text("Remind", fontSize = AppTokens.Type.labelSm, maxLines = 1)
                }
                Button(
                    onClick = { onStartNewLead(client) },
                    modifier = Modifier.weight(0.9f).height(AppTokens.Button.height),
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BlueLight),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text("New Lead", fontSize = AppTokens.Type.labelSm, maxLines = 1)
                }
                // Call passes only the phone number to onDirectCall and plays no haptic. This
                // differs from the avatar tap, which plays a haptic and sends both the phone and
                // the name to onCallerClick.
                OutlinedButton(
                    onClick = { onDirectCall(client.phone) },
                    modifier = Modifier.weight(0.7f).height(AppTokens.Button.height),
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 2.dp)
                ) {
                    Text("Call", fontSize = AppTokens.Type.labelSm, maxLines = 1)
                }
            }
        }
    }
}

/** The contract's state in the header chip: "RENEWAL DUE" when due, else the stored AMC status. */
@Composable
private fun AmcClientBadgeContent(isDue: Boolean, client: BusinessContactEntity) {
    Text(
        text = if (isDue) "RENEWAL DUE" else client.amcStatus.ifBlank { "ACTIVE" }.replace('_', ' '),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (isDue) VideoActionOrange else IndigoLight,
        fontSize = 9.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1,
    )
}

/** The contract's id in the header chip. */
@Composable
private fun AmcClientTitleContent(client: BusinessContactEntity) {
    Text(
        text = client.formattedAmcId,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** The service terms and notes of the contract, or a placeholder when none were written down. */
@Composable
private fun AmcFooterContent(client: BusinessContactEntity) {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(
            text = client.amcServiceTerms.ifBlank { "No service terms recorded" },
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (client.amcNotes.isNotBlank()) {
            Text(client.amcNotes, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
