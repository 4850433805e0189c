/*
 * Draws one call-log row for a lazy list. It is called with an index inside a LazyItemScope, reads
 * that log from the held list, and shows a bordered card with a call-type icon, the contact name,
 * the phone and duration, and the time of day. The index must come from the same list that the
 * lazy list counts, because it is used directly.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.model.FamilyCallLog
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class ChildCallLogsItemContent(
    private val items: List<FamilyCallLog>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        val log = items[index]
        FamilyConsoleCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.thumbnail,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Any value other than INCOMING or OUTGOING gets the missed-call icon,
                    // including MISSED and unknown values.
                    val icon = when (log.callType) {
                        "INCOMING" -> Icons.Default.CallReceived
                        "OUTGOING" -> Icons.Default.CallMade
                        else -> Icons.Default.CallMissed
                    }
                    // Only MISSED switches the tint to the error color, so an unknown type such as
                    // "REJECTED" shows the missed icon in the primary color.
                    val iconColor = when (log.callType) {
                        "MISSED" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.primary
                    }
                    TronIcon(icon, null, modifier = Modifier.size(AppTokens.Icon.md), tint = iconColor)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name, either empty or only spaces, falls back to the phone
                        // number.
                        val contactName = log.callerName.ifBlank { log.phone }
                        Text(contactName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        // Duration is shown as raw seconds, so 125 appears as "125s".
                        Text("${log.phone} • ${log.durationSeconds}s", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shows twelve-hour time only, with no date; 14:05 formats as 02:05 PM in an
                    // English locale.
                    val dateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
                    // The timestamp is read as epoch milliseconds and shown in the device's
                    // default time zone.
                    Text(dateFormat.format(Date(log.timestamp)), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
        }
    }
}
