/*
 * The ringing screen of a family health alarm: which medicine or activity is due, for whom, with
 * the carer's notes. The answer, taken or skipped, goes back through onTakeCapsule.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonActionPill
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed

/** [medicineId] identifies the alarm the answer belongs to; the screen only shows the rest. */
@Composable
fun FamilyHealthAlarmRingingScreen(
    medicineId: Long,
    medicineName: String,
    memberName: String,
    notes: String,
    actionType: String,
    onTakeCapsule: (Boolean) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        TronIcon(Icons.Default.Favorite, contentDescription = null, size = 56.dp)
        TronHudCaption("Family care · ${actionType.lowercase().replaceFirstChar { it.uppercase() }}")
        Text(medicineName, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text("For $memberName", style = MaterialTheme.typography.titleMedium)
        if (notes.isNotBlank()) {
            Text(notes, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TronNeonActionPill(text = "Skip", onClick = { onTakeCapsule(false) }, color = TronRed, icon = Icons.Default.Close)
            TronNeonActionPill(text = "Done", onClick = { onTakeCapsule(true) }, color = TronGold, active = true, icon = Icons.Default.Check)
        }
    }
}
