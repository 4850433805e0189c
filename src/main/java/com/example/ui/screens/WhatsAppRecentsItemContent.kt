/*
 * Renders one row of a lazy list of recent WhatsApp chats as a clickable card. invoke looks up the
 * row by index in items. A click copies the row's phone number, a country code derived from it,
 * and its last message into the shared MutableState holders, so anything reading those states
 * recomposes with the chosen chat. The isTron flag switches between two looks: a transparent,
 * borderless card with the tronRadiantPlate modifier, or a surface-coloured card with a faint
 * outline. The card body is delegated to recentCardContent, which receives the same states plus
 * context, prefs and recentsList.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape

/** Lazy list item: card for a recent WhatsApp chat row. */
class WhatsAppRecentsItemContent(
    private val items: List<WhatsAppDirectRecentItem>,
    private val isTron: Boolean,
    private val phoneNumberInput: MutableState<String>,
    private val selectedCountryCode: MutableState<String>,
    private val messageInput: MutableState<String>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val recentsList: MutableState<List<WhatsAppDirectRecentItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items, or the lookup throws; the
        // scope receiver is not used here.
        val item = items[index]
        // The country code is recomputed from the stored phone number on each click through
        // detectCountryCodeFromPhone, rather than being kept on the item.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isTron) Modifier.tronRadiantPlate(cornerRadius = 14.dp) else Modifier)
                .clickable(
                    onClick = {
                        phoneNumberInput.value = item.phoneNumber
                        selectedCountryCode.value = detectCountryCodeFromPhone(item.phoneNumber)
                        messageInput.value = item.lastMessage
                    },
                ),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface,
            ),
            border = if (isTron) null else BorderStroke(
                width = 0.8.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
            ),
        ) {
            // This class only passes recentsList, context and prefs through and never writes them
            // itself.
            recentCardContent(
                item = item,
                phoneNumberInput = phoneNumberInput,
                selectedCountryCode = selectedCountryCode,
                messageInput = messageInput,
                context = context,
                prefs = prefs,
                isTron = isTron,
                recentsList = recentsList,
            )
        }
    }
}
