/*
 * Renders one selectable staff row in a bulk-import list, with the selection kept as a set of
 * phone strings in a MutableState the caller shares. Tapping the row or using the checkbox
 * replaces that set with a new one that adds or removes this contact's phone, so every composable
 * reading the same state recomposes. Whether the phone is in the set decides both the checkbox
 * state and the row tint. The name falls back to a placeholder, and the phone is shown through the
 * normalizer's display format.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer

// Staff row for the bulk import list: checkbox + name/formatted phone.
// Tapping the row or the checkbox toggles the contact's phone in the selection.
@Composable
internal fun BulkImportStaffItem(
    contact: CallerEntity,
    selectedPhones: MutableState<Set<String>>
) {
    // Selection is keyed by phone string, so two contacts sharing a phone check and uncheck
    // together.
    val isChecked = contact.phone in selectedPhones.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShape.thumbnail)
            .clickable {
                // Assigning a new set instead of mutating the old one is what lets Compose see the
                // change; isChecked comes from this composition, so a tap flips whatever state the
                // row currently shows.
                selectedPhones.value = if (isChecked) {
                    selectedPhones.value - contact.phone
                } else {
                    selectedPhones.value + contact.phone
                }
            }
            .background(if (isChecked) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = isChecked,
            onCheckedChange = { checked ->
                selectedPhones.value = if (checked) {
                    selectedPhones.value + contact.phone
                } else {
                    selectedPhones.value - contact.phone
                }
            }
        )
        Spacer(modifier = Modifier.width(6.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A blank or whitespace-only name shows the fixed label "Contact".
            Text(
                text = contact.name.takeIf { it.isNotBlank() } ?: "Contact",
                fontWeight = FontWeight.Bold,
                fontSize = fluid( 13.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = PhoneNumberNormalizer.formatDisplay(contact.phone),
                fontSize = fluid( 11.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
