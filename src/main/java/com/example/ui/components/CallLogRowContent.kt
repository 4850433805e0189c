/*
 * Draws one call-log row: a direction icon, a type label, a SIM chip, a right-aligned date and
 * duration column, and an optional delete button. The label comes from the enum name, so MISSED is
 * shown as "Missed". The row reads everything from constructor values and keeps no state of its
 * own. The Tron flag switches only the chip's shape and caption style. The callback being present
 * decides whether a delete control is drawn.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import java.util.Locale

/**
 * Implements the composable function type, so an instance can be passed anywhere a composable
 * content lambda is expected. Its inputs are fixed at construction, so showing different data
 * needs a new instance. The date string is displayed exactly as passed in.
 */
internal class CallLogRowContent(
    private val histLog: CallLogEntity,
    private val tronMode: Boolean,
    private val onDeleteCallLog: ((CallLogEntity) -> Unit)?,
    private val histDateStr: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Children run left to right in this order: icon, label, SIM chip, flexible gap, date and
        // duration column, then the delete button when a callback is present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                val icon = when (histLog.callType) {
                    // Missed, incoming and blocked each get their own icon. Every other call type
                    // falls through to the outgoing-arrow icon.
                    CallType.MISSED -> Icons.AutoMirrored.Filled.CallMissed
                    CallType.INCOMING -> Icons.AutoMirrored.Filled.CallReceived
                    CallType.BLOCKED -> Icons.Default.Block
                    else -> Icons.AutoMirrored.Filled.CallMade
                }
                val iconTint = when (histLog.callType) {
                    // Missed calls use the error color, which matches the duration text below.
                    // Blocked calls and all remaining types share the tertiary color, so they
                    // differ only by icon.
                    CallType.MISSED -> androidx.compose.material3.MaterialTheme.colorScheme.error
                    CallType.INCOMING -> androidx.compose.material3.MaterialTheme.colorScheme.primary
                    CallType.BLOCKED -> androidx.compose.material3.MaterialTheme.colorScheme.tertiary
                    else -> androidx.compose.material3.MaterialTheme.colorScheme.tertiary
                }
                TronIcon(
                    icon = icon,
                    contentDescription = histLog.callType.name,
                    modifier = Modifier.size(AppTokens.Icon.sm),
                    tint = iconTint
                )

                Spacer(modifier = Modifier.width(10.dp))

                Text(
                    text = histLog.callType.name.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) },
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Bold
                    )
                )

                Spacer(modifier = Modifier.width(8.dp))

                Box(
                    modifier = Modifier
                        .clip(
                            if (tronMode) CallerProfileCutShape(6.dp)
                            else AppShape.pill
                        )
                        .background(WhoCallerThemeStyle.filterChipContainer(selected = false))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // Only a slot value of exactly 2 reads "SIM 2". Any other value, including 0
                    // or 1, shows "SIM 1". The chip's clip is a cut-corner shape in Tron mode and
                    // a pill otherwise. Its background and text use the unselected filter-chip
                    // colors.
                    Text(
                        text = if (histLog.simSlot == 2) "SIM 2" else "SIM 1",
                        color = WhoCallerThemeStyle.filterChipContent(selected = false),
                        style = if (tronMode) TronType.hudCaption.copy(fontSize = 9.5.sp.fluid()) 
                                else androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp.fluid(), fontWeight = FontWeight.ExtraBold)
                    )
                }

                Spacer(modifier = Modifier.weight(1f))

                val durationDisplay = com.example.util.CallLogUtils.getCallDurationDisplay(histLog.callType, histLog.durationSeconds)

                Column(horizontalAlignment = Alignment.End) {
                    // The weighted spacer just before this column takes all leftover width. That
                    // pushes the column and the delete button to the row's end, and End alignment
                    // right-aligns the date above the duration.
                    Text(
                        text = histDateStr,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                    // The duration text comes from the call type and raw seconds. It turns to the
                    // error color only for missed calls, and every other type uses the muted
                    // variant color.
                    Text(
                        text = durationDisplay,
                        color = if (histLog.callType == CallType.MISSED)
                            androidx.compose.material3.MaterialTheme.colorScheme.error
                        else androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }

                if (onDeleteCallLog != null) {
                    // The spacer sits inside the null check. When no callback is given, no
                    // trailing gap is left after the duration column.
                    Spacer(modifier = Modifier.width(6.dp))
                    // Because the callback is a private val, the null check above smart-casts it
                    // here. A click passes this row's own entity back to the caller.
                    androidx.compose.material3.IconButton(
                        onClick = { onDeleteCallLog(histLog) },
                        modifier = Modifier.size(AppTokens.Icon.xl)
                    ) {
                        // The glyph uses the medium icon size inside an extra-large button. This
                        // makes the tappable area bigger than the visible icon.
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Delete log",
                            tint = androidx.compose.material3.MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                            modifier = Modifier.size(AppTokens.Icon.md)
                        )
                    }
                }
            })
    }
}
