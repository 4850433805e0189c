/*
 * Draws one row of a lazy contact list as a card. The instance holds the whole contact list and
 * every action callback. Each call picks the contact by index and hands it to
 * BusinessNetworkingContactCardContent, together with the callbacks and the theme flag. The card's background and
 * border depend on WhoCallerThemeStyle.isTron(), which is read again on every call.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.example.data.model.NetworkingContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

internal class NetworkingContactItem(
    private val items: List<NetworkingContactEntity>,
    private val onCallerClick: (String, String?) -> Unit,
    private val haptic: HapticFeedback,
    private val onEditContact: (NetworkingContactEntity) -> Unit,
    private val onDeleteContact: (NetworkingContactEntity) -> Unit,
    private val onOpenChat: (String, String?) -> Unit,
    private val onDirectCall: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for items, or this lookup throws before anything is drawn.
        val contact = items[index]
        val tron = WhoCallerThemeStyle.isTron()
        val shape = enquiryPanelShape(AppShape.card, 16.dp)
        // When the flag is set, the card gets a transparent container and no border. Otherwise it
        // uses the surface color and a 1 dp outline.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
            ),
            border = if (tron) {
                null
            } else {
                BorderStroke(
                    1.dp,
                    enquiryConsoleEdge(
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
                    )
                )
            }
        ) {
            BusinessNetworkingContactCardContent(
                contact = contact,
                onCallerClick = onCallerClick,
                onEditContact = onEditContact,
                onDeleteContact = onDeleteContact,
                onOpenChat = onOpenChat,
                onDirectCall = onDirectCall,
                haptic = haptic,
                console = tron,
            )
        }
    }
}
