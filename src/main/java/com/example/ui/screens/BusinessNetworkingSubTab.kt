/*
 * The Networking book of the business CRM: vendors, partners and other trade contacts, one
 * BusinessNetworkingContactCardContent card each, with category chips to narrow the list. The book
 * is shared with the workspace only while business mode is unlocked: the header unlocks it (the
 * caller asks for consent, BusinessModeConsentDialog) or revokes the sharing. Adding, editing and
 * deleting go back to the caller; chat opens WhatsApp to the contact directly.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.NetworkingContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

/**
 * [activeOrgId] is the workspace the book is shared with (blank: kept on this phone).
 * [onUnlock] asks to share it, [onToggleUnlock] switches sharing off and on again once agreed,
 * [onRevoke] gets the workspace id and the reason for stopping. [onSetStage] gets the category
 * the list is narrowed to ("ALL" for every one). [onCall] dials a number.
 */
@Composable
fun BusinessNetworkingSubTab(
    networkingContacts: List<NetworkingContactEntity>,
    activeOrgId: String,
    onAddNetworkingContact: () -> Unit,
    onToggleUnlock: () -> Unit,
    onUnlock: () -> Unit,
    onRevoke: (String, String) -> Unit,
    onSetStage: (String) -> Unit,
    onEdit: (NetworkingContactEntity) -> Unit,
    onDelete: (NetworkingContactEntity) -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val console = WhoCallerThemeStyle.isTron()
    var category by rememberSaveable { mutableStateOf("ALL") }
    val categories = remember(networkingContacts) { listOf("ALL") + networkingContacts.map { it.category }.filter { it.isNotBlank() }.distinct() }
    val activeCategory = if (category in categories) category else "ALL"
    val shown = remember(networkingContacts, activeCategory) {
        networkingContacts.filter { activeCategory == "ALL" || it.category == activeCategory }.sortedBy { it.name.lowercase() }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("networking_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (activeOrgId.isBlank()) "On this phone only" else "Shared with $activeOrgId",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (activeOrgId.isBlank()) {
                    TextButton(onClick = onUnlock) { Text("Share") }
                } else {
                    TextButton(onClick = onToggleUnlock) { Text("Pause") }
                    TextButton(onClick = { onRevoke(activeOrgId, "user") }) { Text("Stop sharing") }
                }
                TextButton(onClick = onAddNetworkingContact) { Text("+ Add") }
            }
        }
        if (categories.size > 1) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(categories) { c ->
                        FilterChip(selected = c == activeCategory, onClick = { category = c; onSetStage(c) }, label = { Text(c) })
                    }
                }
            }
        }
        if (shown.isEmpty()) {
            item { Text("No networking contacts yet.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown, key = { it.id.takeIf { id -> id != 0L } ?: it.phone }) { contact ->
            Card(Modifier.fillMaxWidth(), shape = AppShape.card) {
                BusinessNetworkingContactCardContent(
                    contact = contact,
                    onCallerClick = { _, _ -> onEdit(contact) },
                    onEditContact = onEdit,
                    onDeleteContact = onDelete,
                    onOpenChat = { phone, _ -> launchDirectWhatsApp(context, phone, "") },
                    onDirectCall = onCall,
                    haptic = haptic,
                    console = console,
                )
            }
        }
    }
}
