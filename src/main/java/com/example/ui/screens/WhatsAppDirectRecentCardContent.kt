/*
 * Draws one entry of a recent-numbers list as a reusable piece of column content, built as an
 * object that can be called as a composable lambda with a ColumnScope receiver. Only the recent
 * item and the isTron flag affect what is drawn. The remaining mutable states, the context and the
 * preferences are passed untouched to the send action. The layout is a leading icon badge, then a
 * text column with the number, a chip and an optional last message, then a trailing icon button
 * whose click calls WhatsAppDirectRecentsMenu with all of those values.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary

/**
 * Because it implements the composable ColumnScope function type, an instance can be passed
 * wherever column content is expected, and the captured constructor values stay fixed for that
 * instance.
 */
private class WhatsAppDirectRecentCardContent(
    private val phoneNumberInput: MutableState<String>,
    private val recent: WhatsAppDirectRecentItem,
    private val selectedCountryCode: MutableState<String>,
    private val context: Context,
    private val messageInput: MutableState<String>,
    private val prefs: SharedPreferences,
    private val isTron: Boolean,
    private val recentsList: MutableState<List<WhatsAppDirectRecentItem>>
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // SpaceBetween, together with the weighted inner row, keeps the icon button pinned to the
        // end edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives this row all the width the button does not use, so long text
            // shrinks here instead of pushing the button out of view.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // isBusiness selects one of two colours. The badge fills the circle with that
                // colour at 15% alpha and tints the icon with the same colour at full strength.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (recent.isBusiness) Color(0xFF075E54).copy(alpha = 0.15f) else Color(0xFF25D366).copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    TronIcon(
                        imageVector = if (recent.isBusiness) Icons.Default.BusinessCenter else Icons.AutoMirrored.Filled.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (recent.isBusiness) Color(0xFF075E54) else Color(0xFF25D366)
                    )
                }
                Spacer(Modifier.width(10.dp))
                // This second weight(1f) takes what remains after the 36dp badge and the 10dp
                // spacer, so the text column never overlaps the badge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Country code and phone are joined with a single space, exactly as stored on
                    // the item.
                    Text(
                        "${recent.countryCode} ${recent.phone}",
                        color = if (isTron) TronText else MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // In Tron mode the chip uses a cut-corner shape with the theme's unselected
                    // chip colours and border. Otherwise it is a pill with no border, filled with
                    // the isBusiness colour at 12% alpha.
                    Surface(
                        shape = if (isTron) TronCutShape(6.dp) else AppShape.pill,
                        color = if (isTron) WhoCallerThemeStyle.filterChipContainer(false) else if (recent.isBusiness) Color(0xFF075E54).copy(alpha = 0.12f) else Color(0xFF25D366).copy(alpha = 0.12f),
                        border = if (isTron) WhoCallerThemeStyle.filterChipBorder(false) else null
                    ) {
                        WhatsAppDirectChipContent(recent, isTron)
                    }
                    // A blank message, whether empty or whitespace only, skips the line
                    // completely, so the card does not show an empty row.
                    if (recent.lastMessage.isNotBlank()) {
                        // A single line with an ellipsis keeps every card the same height, however
                        // long the stored message is.
                        Text(
                            recent.lastMessage,
                            color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // remember keeps the same lambda across recompositions and builds a new one only when
            // one of the listed keys changes.
            val onSend = remember(phoneNumberInput, recent, selectedCountryCode, context, messageInput, prefs) {
                // Creating the lambda runs nothing. WhatsAppDirectRecentsMenu is called only when
                // the button is clicked.
                val action: () -> Unit = { WhatsAppDirectRecentsMenu(phoneNumberInput, recent, selectedCountryCode, context, messageInput, prefs, recentsList) }
                action
            }
            IconButton(
                onClick = onSend
            ) {
                // The button's icon is chosen from the recent item itself, so it follows the same
                // item data as the badge.
                WhatsAppDirectMenuIcon(recent)
            }
        }
    }
}
