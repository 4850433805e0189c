/*
 * Draws one selectable chip of an admin dashboard filter list, used as the content lambda of a
 * lazy list item. For each index it looks up the filter, compares it with a shared MutableState to
 * decide whether it is selected, and maps it to a label and icon. It then styles the chip either
 * with the tron palette or with Material theme colors. Tapping writes the filter back into that
 * shared state, so every chip reading it recomposes and only the matching one shows as selected.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.fluid
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText

/**
 * Holds no selection of its own: the caller owns selectedFilterDelegate and must pass the same
 * instance to every item for the chips to stay in sync.
 */
internal class FilterItemContent(
    private val items: Array<AdminDashboardFilter>,
    private val tronMode: Boolean,
    private val selectedFilterDelegate: MutableState<AdminDashboardFilter>
) {
    /**
     * Index must lie within items, or items[index] throws; the lazy list's item count should
     * therefore equal items.size.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // Reading .value here subscribes this item to the shared state, so any chip's click
        // recomposes this one too.
        val selected = selectedFilterDelegate.value == filter
        // The when has no else branch, so every filter value needs a label and icon entry here.
        val (label, icon) = when (filter) {
            AdminDashboardFilter.OVERVIEW -> "Overview" to Icons.Filled.Dashboard
            AdminDashboardFilter.RECEIVABLES_AND_USAGE -> "Receivables & Usage" to Icons.Filled.AttachMoney
            AdminDashboardFilter.GROWTH_METRICS -> "Growth & Viral" to Icons.Filled.TrendingUp
            AdminDashboardFilter.UNIT_ECONOMICS -> "Unit Economics" to Icons.Filled.Analytics
            AdminDashboardFilter.AI_ALARMS_STATUS -> "AI Alarms Status" to Icons.Filled.Notifications
            AdminDashboardFilter.INFRA_HOSTINGER -> "Infra & CDN" to Icons.Filled.Cloud
            AdminDashboardFilter.BILLING_DIAGNOSTICS -> "Billing Diagnostics" to Icons.Filled.BugReport
            AdminDashboardFilter.SECURITY_AND_AUDIT_TRACKER -> "Security & Audit" to Icons.Filled.Security
        }
        // Modifier order matters: clip comes before background so the fill follows the cut or
        // thumbnail shape, and clickable comes before padding so the padded area is also tappable.
        Box(
            modifier = Modifier
                .clip(if (tronMode) AdminCutShape(9.dp) else AppShape.thumbnail)
                .background(
                    if (tronMode) {
                        // For example, a selected chip in tron mode gets TronGold at 0.22 alpha
                        // with a TronGoldBright border, while an unselected one gets
                        // TronSurfaceVariant at 0.8 alpha with a 0.45-alpha gold border.
                        if (selected) TronGold.copy(alpha = 0.22f) else TronSurfaceVariant.copy(alpha = 0.8f)
                    } else if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
                )
                .then(
                    if (tronMode) Modifier.tronRadiantPlate(
                        9.dp,
                        Color.Transparent,
                        TronGold,
                        if (selected) TronGoldBright else TronGold.copy(alpha = 0.45f),
                        TronRed,
                        scanSweepEnabled = false
                    ) else Modifier
                )
                .clickable(
                    onClick = remember(filter) { SelectFilterAction(filter, selectedFilterDelegate) }
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Spaces the icon and label 4dp apart and centers them vertically.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label is passed along with the icon, so both use the same text.
                TronIcon(
                    icon,
                    label,
                    modifier = Modifier.size(14.dp),
                    tint = if (tronMode) {
                        // The non-tron colors pair onPrimary with the primary background of a
                        // selected chip and onSurface with the surface background, which keeps the
                        // contrast readable.
                        if (selected) TronGoldBright else TronGold.copy(alpha = 0.75f)
                    } else if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = label,
                    fontSize = 12.5.sp.fluid(),
                    fontWeight = FontWeight.Bold,
                    color = if (tronMode) {
                        // In tron mode selected text uses TronText, while unselected text uses
                        // gold dimmed to 0.8 alpha, slightly stronger than the icon's 0.75.
                        if (selected) TronText else TronGold.copy(alpha = 0.8f)
                    } else if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
