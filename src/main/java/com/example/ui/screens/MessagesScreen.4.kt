/*
 * Draws the header of one conversation: a row with back navigation, a round contact avatar, the
 * contact title above a formatted number, a call button and an overflow menu whose only item
 * deletes the conversation, and below it, optionally, two pills that open WhatsApp or WhatsApp
 * Business for a number. The caller owns the menu's open flag as a MutableState, and small private
 * helpers read and write it, so opening and closing survive recomposition. Choosing the menu item
 * clears that flag before the caller's action runs. When the console chrome flag is set, a
 * radiance bloom is drawn behind the header and the title and number switch to the console type
 * and gold colors.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.components.TronConsoleMenuContent
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronRadianceAnchor
import com.example.ui.components.TronRadianceState
import com.example.ui.components.tronRadiantBloomStack
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.businessTeal
import com.example.ui.theme.greenContainerLight
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronTextSecondary
import com.example.ui.theme.whatsAppGreen
import com.example.util.CallerAvatarHelper
import com.example.util.PhoneNumberNormalizer
import com.example.util.ProfilePhotoHelper
import com.example.util.WhatsAppCloudApiService

private fun conversationDetailReadString(state: MutableState<String>): String {
    return state.value
}

private fun conversationDetailReadInt(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Reading the state's value during composition subscribes the reading composable to it, so the
 * DropdownMenu recomposes whenever the open flag changes.
 */
private fun conversationDetailReadBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Every open and close of the overflow menu goes through this write, and it recomposes all readers
 * of the flag.
 */
private fun conversationDetailWriteBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closes the overflow menu, then runs the chosen menu action.
private fun conversationDetailDismissMenuThen(action: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the menu is already closed if the action
    // leaves this screen or throws.
    conversationDetailWriteBoolean(menuExpanded, false)
    action()
}

// Header of the conversation detail view: back button, contact avatar and title, call button,
// overflow menu and, when enabled, the WhatsApp channel pills.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun conversationDetailContent(
    isTronConsoleChrome: Boolean,
    radianceState: TronRadianceState,
    showChatChannels: Boolean,
    onBack: () -> Unit,
    contactDisplayTitle: String,
    isKnown: Boolean,
    isSavedContact: Boolean,
    isLabeled: Boolean,
    contactAddress: String,
    onCall: () -> Unit,
    context: Context,
    menuExpanded: MutableState<Boolean>,
    onMenuAction: () -> Unit,
    whatsAppNumber: String
) {
    // The outer Box sizes itself to the Column, and the bloom layer below uses matchParentSize so
    // that it covers the header without changing the header's measured size.
    Box(modifier = Modifier.fillMaxWidth()) {
        // The bloom is drawn only with console chrome. It takes the breath value from
        // radianceState, anchored at the top left.
        if (isTronConsoleChrome) {
            Box(
                Modifier
                    .matchParentSize()
                    .tronRadiantBloomStack(radianceState.breath, anchor = TronRadianceAnchor.TopLeft)
            )
        }
        // Stacks the header row above the optional row of channel pills.
        Column(modifier = Modifier.fillMaxWidth()) {
            // ---- Header row -------------------------------------------------------
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back arrow
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(20.dp)
                    )
                }

                // Avatar circle (cached contact photo or themed initials)
                val initials = CallerAvatarHelper.getInitials(contactDisplayTitle)
                // The style is keyed on all four inputs, so it is worked out again only when one
                // of them changes, for example when saving the contact flips isSavedContact.
                val themedStyle = remember(contactDisplayTitle, isKnown, isSavedContact, isLabeled) {
                    CallerAvatarHelper.getThemedAvatarStyle(contactDisplayTitle, isKnown, isSavedContact, isLabeled)
                }

                // Using photoUpdateVersion to reload the photo when any contact photo is cached
                val photoVersion = ProfilePhotoHelper.photoUpdateVersion.longValue
                // photoVersion is a Compose state read, so when any contact photo is cached its
                // change becomes a new remember key and the lookup runs again even though
                // contactAddress is unchanged.
                val bitmap = remember(contactAddress, photoVersion) { ProfilePhotoHelper.getContactPhotoBitmapCached(context, contactAddress) }

                // The 36dp circle is clipped first, so both the themed background and a photo stay
                // round, and the 1dp border is drawn on the same circle.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(themedStyle.backgroundColor)
                        .border(
                            width = 1.dp,
                            color = themedStyle.borderColor,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // With no cached bitmap, the initials are drawn in the themed content color
                    // instead.
                    if (bitmap != null) {
                        // Crop scales the photo until it covers the circle and trims the rest: a
                        // 200x100 photo becomes 72x36 and is centred, losing 18dp on each side.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = contactDisplayTitle,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = initials,
                            color = themedStyle.contentColor,
                            fontSize = AppTokens.Type.BodyMd,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Fixed gap between the avatar and the title column. The column is weighted so
                // that it takes whatever width the fixed-size buttons leave.
                Spacer(Modifier.width(10.dp))

                // Title stack
                Column(modifier = Modifier.weight(1f)) {
                    // Console chrome draws the title as glowing neon gold at the same 14.5sp size
                    // as the Material branch.
                    if (isTronConsoleChrome) {
                        TronNeonText(
                            text = contactDisplayTitle,
                            baseColor = tronGold,
                            peakColor = tronGoldBright,
                            style = TronType.DisplayName.copy(fontSize = 14.5.sp),
                            glowRadius = 10.dp
                        )
                    } else {
                        // Only this branch limits the title to one line with an ellipsis. The neon
                        // branch is given no line limit here.
                        Text(
                            text = contactDisplayTitle,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The raw address is formatted only for display. The same unformatted address
                    // is the key for the photo lookup above.
                    val formattedNumber = PhoneNumberNormalizer.formatDisplay(contactAddress)

                    // Style and color for the number line are chosen separately per chrome but
                    // always switch together on the same flag.
                    val textStyle = if (isTronConsoleChrome) {
                        TronType.HudLabel
                    } else {
                        MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                    }
                    val textColor = if (isTronConsoleChrome) {
                        tronTextSecondary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    Text(
                        text = formattedNumber,
                        style = textStyle,
                        color = textColor
                    )
                }

                // The call button only forwards to onCall. Its tint is bright gold in console
                // chrome and the theme primary otherwise.
                IconButton(onClick = onCall) {
                    TronIcon(
                        imageVector = Icons.Default.Call,
                        contentDescription = "Call",
                        modifier = Modifier.size(AppTokens.Icon.Md),
                        tint = if (isTronConsoleChrome) tronGoldBright else MaterialTheme.colorScheme.primary
                    )
                }

                // The Box anchors the DropdownMenu to the overflow button so that it opens next to
                // it.
                Box {
                    // Opening only sets the shared flag. The menu appears on the recomposition
                    // that follows.
                    IconButton(onClick = { conversationDetailWriteBoolean(menuExpanded, true) }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "More",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // A dismiss request, such as a tap outside or back, clears the flag without
                    // running the menu action.
                    DropdownMenu(
                        expanded = conversationDetailReadBoolean(menuExpanded),
                        onDismissRequest = { conversationDetailWriteBoolean(menuExpanded, false) }
                    ) {
                        TronConsoleMenuContent {
                            // The only menu entry. Its label and icon use the error color, and a
                            // click goes through the close-then-act helper with onMenuAction.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.delete_conversation),
                                        color = MaterialTheme.colorScheme.error
                                    )
                                },
                                onClick = { conversationDetailDismissMenuThen(onMenuAction, menuExpanded) },
                                leadingIcon = {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // ---- WhatsApp channel pills --------------------------------------------
            if (showChatChannels) {
                // FlowRow moves the second pill onto a new line when the width can't hold both,
                // with 8dp between pills and 6dp between lines.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Arguments are positional, so their order must match
                    // MessagesChatChannelPill's parameter list. Both pills open whatsAppNumber,
                    // not contactAddress.
                    MessagesChatChannelPill(
                        "WhatsApp",
                        Icons.AutoMirrored.Filled.Chat,
                        greenContainerLight,
                        whatsAppGreen,
                        "messages_conversation_whatsapp_pill",
                        { WhatsAppCloudApiService.launchWhatsAppDirect(context, whatsAppNumber) }
                    )
                    // The Business pill uses the same teal for its accent and, at 15% alpha, for
                    // its container.
                    MessagesChatChannelPill(
                        "WhatsApp Business",
                        Icons.Default.BusinessCenter,
                        businessTeal.copy(alpha = 0.15f),
                        businessTeal,
                        "messages_conversation_whatsapp_business_pill",
                        { WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, whatsAppNumber) }
                    )
                }
            }
        }
    }
}
