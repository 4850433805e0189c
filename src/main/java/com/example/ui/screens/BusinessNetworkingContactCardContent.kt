/*
 * Draws one networking contact as a card inside a column. The card has a header row where the
 * avatar and the text block both open the contact through onCallerClick, edit and delete icon
 * buttons beside them, an optional notes line, and a bottom row of Chat and Call buttons. All
 * shown data comes from the passed contact, and the composable keeps no state of its own. It only
 * hands the contact, its id or its phone string to the callbacks. The console flag picks the
 * card's background treatment, and haptic feedback fires only on the avatar and text taps.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import com.example.data.model.NetworkingContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer

/**
 * Callbacks get data in three forms: onCallerClick and onOpenChat get the contact's phone and name, onEditContact and onDeleteContact get the whole entity, and onDirectCall gets
 * the raw phone string.
 */
@Composable
internal fun ColumnScope.BusinessNetworkingContactCardContent(
    contact: NetworkingContactEntity,
    onCallerClick: (String, String?) -> Unit,
    onEditContact: (NetworkingContactEntity) -> Unit,
    onDeleteContact: (NetworkingContactEntity) -> Unit,
    onOpenChat: (String, String?) -> Unit,
    onDirectCall: (String) -> Unit,
    haptic: HapticFeedback,
    console: Boolean,
) {
    // The background modifier is chosen before padding(12.dp) is applied. So the plate (16.dp with
    // TronSurface at 0.88 alpha) or the primary-tinted rail covers the whole card, and the content
    // sits 12dp inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (console) Modifier.tronRadiantPlate(
                    16.dp,
                    TronSurface.copy(alpha = 0.88f)
                ) else Modifier.enquiryConsoleRail(
                    MaterialTheme.colorScheme.primary
                )
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The header row is laid out left to right as a fixed-size avatar, a flexible text column,
        // and a pair of icon buttons.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar circle with initials
            val initials = contact.name.take(1).uppercase().ifBlank { "N" }
            // The category is matched by exact, case-sensitive string. Any other value, including
            // an empty or lowercase category, falls back to the theme's primary color.
            val avatarColor = when (contact.category) {
                "VENDOR" -> Color(0xFF0284C7)
                "SUPPLIER" -> Color(0xFF059669)
                "BUSINESS_FRIEND" -> Color(0xFF8B5CF6)
                "PARTNER" -> Color(0xFFEA580C)
                else -> MaterialTheme.colorScheme.primary
            }
            // The clip comes before background and clickable, so both the fill and the press
            // ripple are circular rather than square.
            Box(
                modifier = Modifier
                    .size(AppTokens.Icon.xxl)
                    .clip(CircleShape)
                    .background(avatarColor)
                    .clickable {
                        // The same haptic-then-callback pair is repeated on the text column, so
                        // tapping the avatar or the text behaves the same way.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(contact.phone, contact.name)
                    },
                contentAlignment = Alignment.Center
            ) {
                // The initials take only the first character of the name, uppercased. A name of "
                // Bob" gives " ", which is blank, so "N" is shown, and an empty name also gives
                // "N".
                Text(
                    text = initials,
                    color = Color.White,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives this column the width left over by the avatar and the buttons, so
            // long text is squeezed instead of pushing the edit and delete icons off the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(contact.phone, contact.name)
                    },
                verticalArrangement = Arrangement.Top
            ) {
                // Top row with Name (centered alongside category label badge)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // weight(1f, fill = false) lets the name shrink and ellipsize only when the
                    // row is too narrow, which keeps the category badge visible. A blank name
                    // shows the fallback label instead.
                    enquiryConsoleText(
                        text = contact.name.ifBlank { "Unnamed Contact" },
                        color = TronGold,
                        style = LocalTextStyle.current.copy(
                            fontSize = AppTokens.Type.bodyMd,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )

                    // Category badge
                    Surface(
                        shape = enquiryPanelShape(AppShape.chip, 8.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                    ) {
                        ContactChipContent(contact)
                    }
                }

                // Secondary info line
                Text(
                    text = if (contact.company.isNotBlank()) {
                        "${PhoneNumberNormalizer.formatDisplay(contact.phone)} • ${contact.company}"
                    } else {
                        // The phone is formatted for display only. When company is non-blank it is
                        // appended after a bullet, as in "<formatted phone> • <company>". A
                        // whitespace-only company counts as blank and is left out.
                        PhoneNumberNormalizer.formatDisplay(contact.phone)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp.fluid()
                )

                // Optional service or product interest label
                if (contact.serviceOrProduct.isNotBlank()) {
                    // This line is shown only when serviceOrProduct has visible characters, so a
                    // whitespace-only value hides it.
                    Text(
                        text = "Product/Service: ${contact.serviceOrProduct}",
                        fontSize = AppTokens.Type.labelMd,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // sizeIn sets a 48dp minimum before size is applied. If AppTokens.Button.iconSize is
            // smaller, each button is still measured at 48dp, which keeps the touch target usable.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Edit button
                IconButton(
                    onClick = {
                        onEditContact(contact)
                    },
                    modifier = Modifier
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .size(AppTokens.Button.iconSize)
                ) {
                    // The edit tap passes the full entity and fires no haptic feedback, unlike the
                    // avatar and text taps.
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit Contact",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }

                // Delete button
                IconButton(
                    onClick = {
                        onDeleteContact(contact)
                    },
                    modifier = Modifier
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .size(AppTokens.Button.iconSize)
                ) {
                    // The delete tap calls onDeleteContact directly with nothing in between. Any
                    // confirmation step belongs to whoever supplies the callback.
                    Icon(
                        imageVector = Icons.Default.DeleteOutline,
                        contentDescription = "Delete Contact",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
        }

        // Notes sit below the header at full card width. They appear only when notes is non-blank
        // and are prefixed with "Notes:".
        if (contact.notes.isNotBlank()) {
            Text(
                text = "Notes: ${contact.notes}",
                fontSize = AppTokens.Type.labelMd,
                color = MaterialTheme.colorScheme.outline
            )
        }

        // Both buttons use weight(1f), so they split the row into equal halves whatever their
        // labels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Open Chat branded button
            Button(
                onClick = {
                    onOpenChat(contact.phone, contact.name)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = enquiryPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = GreenLight
                ),
                contentPadding = AppTokens.Button.contentPaddingCompact
            ) {
                // The icon's contentDescription is announced alongside the visible "Chat" text
                // that follows it.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Chat,
                    contentDescription = "Connect via chat",
                    modifier = Modifier.size(AppTokens.Icon.sm)
                )
                // This fixed 4dp gap separates the icon from the label inside the compact content
                // padding.
                Spacer(Modifier.width(4.dp))
                Text("Chat", fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelMd)
            }

            // Direct Call branded button
            OutlinedButton(
                onClick = {
                    onDirectCall(contact.phone)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = enquiryPanelShape(AppShape.chip, 8.dp),
                contentPadding = AppTokens.Button.contentPaddingCompact
            ) {
                // The Call button passes contact.phone unchanged, not the formatDisplay text shown
                // in the secondary line.
                Icon(
                    imageVector = Icons.Default.Phone,
                    contentDescription = "Call number directly",
                    modifier = Modifier.size(AppTokens.Icon.sm),
                    tint = MaterialTheme.colorScheme.primary
                )
                // The same 4dp icon-to-label gap is used as on the Chat button, so the two halves
                // look alike.
                Spacer(Modifier.width(4.dp))
                Text("Call", fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelMd)
            }
        }
    }
}

/** The contact's category (VENDOR, PARTNER …) in the badge beside the name. */
@Composable
private fun ContactChipContent(contact: NetworkingContactEntity) {
    Text(
        text = contact.category.ifBlank { "CONTACT" }.replace('_', ' '),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
