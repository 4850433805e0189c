/*
 * Renders one row of a business message inbox as a clickable card, passed where a lazy list
 * expects item content. Each call takes the message at the index, normalizes its number, looks it
 * up in the contact and staff maps, and picks one display name for both the card body and the
 * open-chat callback.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.StaffDeviceEntity
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.ui.theme.AppShape
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat

internal class WhatsAppBusinessInboxItem(
    private val items: List<WhatsAppBusinessMessageEntity>,
    private val contactMap: Map<String, BusinessContactEntity>,
    private val staffMap: Map<String, StaffDeviceEntity>,
    private val onOpenChat: (WhatsAppBusinessMessageEntity, String?) -> Unit,
    private val sdf: SimpleDateFormat,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the raw number, so normalization reruns only when this slot shows a message
        // with a different number.
        val normalized = remember(item.phoneNumber) { PhoneNumberNormalizer.normalize(item.phoneNumber) }
        // Both maps must be keyed by normalized numbers, or lookups find nothing.
        val contact = contactMap[normalized]
        // A staff match's name replaces item.contactName entirely, so a blank staff name falls
        // through to the contact book even when the message has a name.
        val staff = staffMap[normalized]
        // Staff name first, then the message's contact name; blank falls back to the contact book, then the number
        val displayName = (staff?.staffName ?: item.contactName)
            .takeIf { it.isNotBlank() }
            ?: contact?.name
            ?: item.phoneNumber

        Card(
            modifier = Modifier.fillMaxWidth().clickable { onOpenChat(item, displayName) },
            shape = businessPanelShape(AppShape.button, 10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            border = BorderStroke(
                1.dp,
                businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
            ),
        ) {
            WhatsAppBusinessInboxCardContent(
                item = item,
                resolvedContactName = displayName,
                contact = contact,
                staff = staff,
                context = context,
                sdf = sdf,
            )
        }
    }
}
