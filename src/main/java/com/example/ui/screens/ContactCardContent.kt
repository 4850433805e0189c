/*
 * Renders one business contact as a card: a header with an initial avatar, name, status badge,
 * detail lines and edit/delete icons, followed by three rows of action buttons. All user intent
 * leaves through the callback parameters, except WhatsApp and Call, which launch system intents
 * directly through the supplied context. Every click lambda is wrapped in remember, keyed on the
 * values it captures. This keeps the same instance across recompositions and rebuilds it when the
 * contact or callback changes, so a click never acts on a stale contact.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer
import java.util.Locale

/**
 * Declared on ColumnScope, so it can only be called from inside a Column. The body lays out its
 * own full-width Column with 12dp padding. Callers supply every action, so the card keeps no state
 * of its own.
 */
@Composable
private fun ColumnScope.ContactCardContent(
    contact: BusinessContactEntity,
    onCallerClick: (String, String) -> Unit,
    haptic: HapticFeedback,
    onEditContact: (BusinessContactEntity) -> Unit,
    onDeleteContact: (BusinessContactEntity) -> Unit,
    context: Context,
    onOpenChat: (String, String) -> Unit,
    onDirectCall: (String) -> Unit,
    onSendSms: (String, String) -> Unit,
    onViewPipeline: (BusinessContactEntity) -> Unit
) {
    // The three button rows below share 6dp spacers, and each row splits its width by weight with
    // an 8dp gap between buttons.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        // Header: Avatar/Initial + Name
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The avatar uses one background colour for leads and another for everyone else, so
            // lead status shows even when the badge is cut off.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(if (contact.isLead) Color(0xFFEA580C) else Color(0xFF0284C7))
                    .clickable(onClick = remember(haptic, onCallerClick, contact) {
                        {
                            // The avatar and the name column below trigger the same
                            // haptic-then-callback pair, so tapping either one opens the caller
                            // view.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onCallerClick(contact.phone, contact.name)
                        }
                    }),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name gives "" and on a name like " " gives a blank string;
                // ifBlank turns both into "C". Locale.ROOT keeps uppercasing independent of the
                // device language.
                Text(contact.name.take(1).ifBlank { "C" }.uppercase(Locale.ROOT), color = Color.White, fontSize = AppTokens.Type.titleMd, fontWeight = FontWeight.Bold)
            }
            // A fixed 12dp gap separates the avatar from the text block.
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column whatever width is left after the avatar, spacer and
            // icon row. A long name then ellipsizes instead of pushing the edit and delete icons
            // off the card.
            Column(
                modifier = Modifier.weight(1f).clickable(onClick = remember(haptic, onCallerClick, contact) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(contact.phone, contact.name)
                    }
                })
            ) {
                // A blank name shows a placeholder here, while the avatar falls back to "C".
                Text(contact.name.ifBlank { "Unnamed Contact" }, fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)

                // AMC / Lead badge
                if (contact.isAmcClient || contact.leadStatus == "AMC_CLIENT") {
                    // The AMC check runs first, so a contact that is both an AMC client and a lead
                    // always shows "AMC" rather than a lead badge.
                    Spacer(modifier = Modifier.height(4.dp))
                    // The AMC badge uses a single fixed colour; only lead badges vary their colour
                    // with status.
                    Surface(shape = businessPanelShape(AppShape.chip, 8.dp), color = IndigoLight) {
                        Text(text = "AMC", color = Color.White, fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                } else if (contact.isLead) {
                    // The spacer sits inside each branch, so no gap appears when neither badge is
                    // shown.
                    Spacer(modifier = Modifier.height(4.dp))
                    // Colours cover only HOT, CLOSED_WON and CLOSED_LOST. WARM, COLD and any
                    // unrecognised status all share BlueLight.
                    val badgeColor = when (contact.leadStatus) {
                        "HOT" -> Color(0xFFEA580C)
                        "CLOSED_WON" -> GreenLight
                        "CLOSED_LOST" -> DangerLight
                        else -> BlueLight
                    }
                    // Colour and label come from separate when blocks over the same leadStatus, so
                    // adding a status means editing both.
                    Surface(shape = businessPanelShape(AppShape.chip, 8.dp), color = badgeColor) {
                        // Any status not listed, including an empty one, is labelled "New".
                        val badgeLabel = when (contact.leadStatus) {
                            "HOT" -> "Hot"
                            "WARM" -> "Warm"
                            "COLD" -> "Cold"
                            "CLOSED_WON" -> "Won"
                            "CLOSED_LOST" -> "Lost"
                            else -> "New"
                        }
                        // Badge text is white on every badge colour.
                        Text(badgeLabel, color = Color.White, fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                }

                // The line appears only when company or email is non-blank. Role is joined in only
                // when that condition already holds.
                if (contact.company.isNotBlank() || contact.email.isNotBlank()) {
                    Text(
                        text = listOfNotNull(
                            contact.company.takeIf { it.isNotBlank() },
                            contact.role.takeIf { it.isNotBlank() },
                            contact.email.takeIf { it.isNotBlank() }
                        ).joinToString(" • "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelMd,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // The formatted phone is used only for display. The intents and callbacks below
                // all receive the raw contact.phone.
                val phoneLabel = PhoneNumberNormalizer.formatDisplay(contact.phone)
                // Tags, when present, are appended after a bullet, so the line reads "<formatted
                // phone> • <tags>".
                Text(
                    text = phoneLabel + if (contact.tags.isNotBlank()) " • ${contact.tags}" else "",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = AppTokens.Type.labelSm,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // The icon row takes its natural width beside the weighted text column.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each IconButton is 48dp for a comfortable touch target, while the icon inside
                // draws at only 16dp.
                IconButton(
                    onClick = remember(onEditContact, contact) { { onEditContact(contact) } },
                    modifier = Modifier.size(48.dp)
                ) {
                    // The contentDescription gives screen readers a label for an icon that has no
                    // visible text.
                    Icon(Icons.Default.Edit, contentDescription = "Edit", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                }
                // The delete button passes the whole entity to the callback.
                IconButton(
                    onClick = remember(onDeleteContact, contact) { { onDeleteContact(contact) } },
                    modifier = Modifier.size(48.dp)
                ) {
                    // The delete icon is tinted with the danger colour so it stands apart from the
                    // neutral edit icon.
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = DangerLight, modifier = Modifier.size(16.dp))
                }
            }
        }

        // This 6dp spacer separates the header from the first button row.
        Spacer(modifier = Modifier.height(6.dp))

        // Row 1 — WhatsApp + Call
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // WhatsApp gets weight 1 against Call's 1.2, so Call takes about 55% of the row's
            // width after the 8dp gap.
            Button(
                onClick = remember(context, contact) {
                    {
                        // Every non-digit is stripped before building the wa.me path. For example,
                        // "+1 (555) 010-0199" becomes "15550100199", which removes the plus sign,
                        // spaces and punctuation.
                        val digits = contact.phone.filter { it.isDigit() }
                        // ACTION_VIEW on an https URI hands the link to whichever app resolves it.
                        // This button bypasses the callbacks entirely.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")))
                    }
                },
                modifier = Modifier.weight(1f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // maxLines = 1 keeps every button label on a single line at the fixed button
                // height.
                Text("WhatsApp", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1)
            }
            // The Call button, like WhatsApp, launches an intent through the context instead of
            // going through a callback.
            Button(
                onClick = remember(context, contact) {
                    {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. Unlike the WhatsApp link, the number is passed
                        // unfiltered.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.phone}")))
                    }
                },
                modifier = Modifier.weight(1.2f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BusinessTeal),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // The Call label uses the same styling as the WhatsApp label.
                Text("Call", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1)
            }
        }

        // This spacer separates the WhatsApp/Call row from the Chat row.
        Spacer(modifier = Modifier.height(6.dp))

        // Row 2 — Chat + Direct call
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Chat and Captured Call have weights 1 and 0.7, so Chat takes about 59% of the row.
            Button(
                onClick = remember(onOpenChat, contact) { { onOpenChat(contact.phone, contact.name) } },
                modifier = Modifier.weight(1f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // The Chat label uses the same white bold style as the filled buttons.
                Text("Chat", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1)
            }
            // "Captured Call" sends only the phone number to onDirectCall, unlike the Call button
            // above, which starts the dialer itself.
            OutlinedButton(
                onClick = remember(onDirectCall, contact) { { onDirectCall(contact.phone) } },
                modifier = Modifier.weight(0.7f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // Outlined buttons use the onSurface text colour, because they have no filled
                // container to contrast against.
                Text("Captured Call", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            }
        }

        // This spacer separates the Chat row from the final button row.
        Spacer(modifier = Modifier.height(6.dp))

        // Row 3 — SMS + View Pipeline
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // SMS has weight 0.8 against View Pipeline's 1, so View Pipeline takes about 56% of
            // the row.
            OutlinedButton(
                onClick = remember(onSendSms, contact) { { onSendSms(contact.phone, contact.name) } },
                modifier = Modifier.weight(0.8f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // The SMS label is styled like the other outlined button.
                Text("SMS", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            }
            // View Pipeline passes the full entity rather than the phone and name.
            Button(
                onClick = remember(onViewPipeline, contact) { { onViewPipeline(contact) } },
                modifier = Modifier.weight(1f).height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // The label colour is paired with the primaryContainer background so the text
                // stays readable on it.
                Text("View Pipeline", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer, maxLines = 1)
            }
        }
    }
}
