/*
 * Renders the two option toggles of the follow-up alarm dialog as a stateless composable, with all
 * state owned by the caller and passed in as MutableState holders. Each switch reads its value
 * through a helper and writes back through a setter, so any composable reading the same holder
 * recomposes. Every toggle first flags the dialog as dirty and then stores the new option value.
 * The isActive flag switches both rows between the TronType styles with the gold icon tint and the
 * stock Material typography and theme colors.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import com.example.ui.theme.pinkLight
import com.example.ui.theme.tronGold

/*
 * Draws the options block of the follow-up alarm dialog: the calendar sync row and the
 * ring alarm row, each with an icon, two labels and a switch, separated by a divider.
 * Toggling either switch also marks the dialog as changed.
 */
@Composable
private fun FollowUpAlarmOptions(
    dirty: MutableState<Boolean>,
    calendarBlocked: MutableState<Boolean>,
    isActive: Boolean,
    ringAlarmOn: MutableState<Boolean>
) {
    // Both option rows share this padded column, so their left edges line up, with the divider
    // between them.
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Calendar sync
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the icon and labels take the width the switch leaves over, so a long
            // label wraps instead of pushing the switch out of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null contentDescription makes the icon decorative, so screen readers skip it
                // and the text labels below carry the meaning.
                TronIcon(
                    imageVector = Icons.Default.EventNote,
                    contentDescription = null,
                    tint = if (isActive) tronGold else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    // The title is 12 sp in either mode; only the base style changes with
                    // isActive, and the inactive branch adds bold.
                    Text(
                        "Block on System Calendar",
                        style = if (isActive) TronType.hudLabel.copy(fontSize = 12.sp.fluid()) else MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        "Sync schedule to Google Calendar / Device Calendar",
                        style = if (isActive) TronType.meta.copy(fontSize = 10.sp.fluid()) else MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The checked value is read through isCalendarBlocked rather than from the holder
            // directly, so the switch shows whatever that helper returns.
            Switch(
                checked = isCalendarBlocked(calendarBlocked),
                onCheckedChange = { checked ->
                    setDirty(dirty, true)
                    setCalendarBlocked(calendarBlocked, checked)
                }
            )
        }

        // The outlineVariant color at 0.25f alpha shows the divider at a quarter of its normal
        // opacity.
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // Alarm ring
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In inactive mode this icon uses pinkLight, not the theme primary, which sets it
                // apart from the calendar icon; in active mode both icons are gold.
                TronIcon(
                    imageVector = Icons.Default.Alarm,
                    contentDescription = null,
                    tint = if (isActive) tronGold else pinkLight,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        "Ring Alarm Across Calling UI",
                        style = if (isActive) TronType.hudLabel.copy(fontSize = 12.sp.fluid()) else MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The subtitle matches the calendar row's pairing of the meta style and
                    // bodySmall at 10 sp, so the two rows stay visually alike.
                    Text(
                        "High-priority alarm HUD with 1-tap call & WhatsApp",
                        style = if (isActive) TronType.meta.copy(fontSize = 10.sp.fluid()) else MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // As with the calendar switch, the dirty flag is set before the ring alarm value, and
            // both writes go to caller-owned holders.
            Switch(
                checked = isRingAlarmOn(ringAlarmOn),
                onCheckedChange = { checked ->
                    setDirty(dirty, true)
                    setRingAlarmOn(ringAlarmOn, checked)
                }
            )
        }
    }
}
