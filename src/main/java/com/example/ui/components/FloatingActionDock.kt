/*
 * Renders a dock of tab buttons: a framed group of three capsules for recents, contacts and
 * favorites, with a larger dialer capsule beside it. The caller owns the active tab. Each item
 * compares it with its own tab to decide whether it is selected, and reports taps through
 * onTabSelected, so the dock keeps no state of its own. The dialer capsule is always drawn as
 * selected, whatever activeTab holds.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.WhoCallerTab
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface

@Composable
fun FloatingActionDock(
    activeTab: WhoCallerTab,
    onTabSelected: (WhoCallerTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // imePadding comes after the fixed padding, so the dock is lifted above the on-screen keyboard
    // when the keyboard is shown. The test tag lets UI tests find the whole dock.
    Row(
        modifier = modifier
            .padding(end = 16.dp, bottom = 14.dp)
            .imePadding()
            .testTag("floating_action_dock"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chamfered frame groups only the three tab items, and its inner padding keeps them
        // clear of the border.
        Box(
            modifier = Modifier
                .TronChamferSurface(
                    chamfer = 12.dp,
                    fill = TronSurface,
                    stroke = TronGold.copy(alpha = 0.5f),
                    glow = TronEnergy.copy(alpha = 0.28f),
                    glowWidth = 4.dp,
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each item is selected only when activeTab equals its own tab, so at most one is
                // highlighted. When DIALER is active, none of the three is.
                TronDockItem(
                    vector = Icons.Default.History,
                    label = "Recents",
                    selected = activeTab == WhoCallerTab.CALLS,
                    onClick = { onTabSelected(WhoCallerTab.CALLS) },
                )
                TronDockItem(
                    vector = Icons.Default.People,
                    label = "Contacts",
                    selected = activeTab == WhoCallerTab.CONTACTS,
                    onClick = { onTabSelected(WhoCallerTab.CONTACTS) },
                )
                TronDockItem(
                    vector = Icons.Default.Star,
                    label = "Favorites",
                    selected = activeTab == WhoCallerTab.FAVORITES,
                    onClick = { onTabSelected(WhoCallerTab.FAVORITES) },
                )
            }
        }

        // Because selected is fixed to true, this capsule always uses the selected fill. At 56dp
        // with a 40dp icon, it is larger than the 48dp tab items with their 34dp icons.
        TronEnergyCapsule(
            onClick = { onTabSelected(WhoCallerTab.DIALER) },
            imageVector = Icons.Default.Dialpad,
            contentDescription = "Open Quick Dialer",
            height = 56.dp,
            active = true,
            energy = TronEnergy,
            testTag = "dock_dialer_fab",
            iconSize = 40.dp,
        )
    }
}

/**
 * Wraps the shared capsule with a fixed size and icon size so the three tab items stay uniform.
 * The label is passed on as the content description.
 */
@Composable
private fun TronDockItem(
    vector: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TronEnergyCapsule(
        onClick = onClick,
        imageVector = vector,
        contentDescription = label,
        height = 48.dp,
        active = selected,
        energy = TronEnergy,
        iconSize = 34.dp,
    )
}

@Preview(showBackground = true)
@Composable
private fun FloatingActionDockPreview() {
    MaterialTheme {
        // With DIALER active, the preview shows all three tab items unselected, and the empty
        // callback ignores taps.
        FloatingActionDock(
            activeTab = WhoCallerTab.DIALER,
            onTabSelected = {},
        )
    }
}
