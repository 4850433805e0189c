/*
 * Draws one call log row of a lazy list as an outlined surface card. It looks up the entry by
 * index and formats its timestamp, then hands both to CallLogEntryContent along with the delete
 * callback.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.CallLogEntity
import com.example.ui.theme.AppShape

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun CallLogItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CallLogEntity>,
    tronMode: Boolean,
    onDeleteCallLog: (CallLogEntity) -> Unit,
) {
    val log = items[index]
    // Keyed on the timestamp, so the string is rebuilt only when the timestamp changes; epoch
    // millis render like "Mar 05, 02:30 PM" under an English default locale.
    val dateStr = remember(log.timestamp) {
        SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault())
            .format(Date(log.timestamp))
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 3.dp),
        shape = AppShape.card,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        CallLogEntryContent(
            log = log,
            tronMode = tronMode,
            onDeleteCallLog = onDeleteCallLog,
            dateStr = dateStr,
        )
    }
}
