/*
 * Renders one saved location as a card: a pin icon beside the place's label and its coordinate
 * line, then a wrapping row of four text buttons. The card holds no state. Each button only calls
 * the callback its caller passed in, so opening maps, sharing, editing and removal are all handled
 * outside this file. The tron flag switches icon and text colours between the tron palette and the
 * Material colour scheme, and it is also passed on to the card container.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextBody
import com.example.util.SavedLocation

/**
 * Is private, so it is only used from within this file; the caller gives each of the four
 * callbacks separately so it can bind them to this location.
 */
@Composable
private fun LocationManagerPlaceCard(
    location: SavedLocation,
    tron: Boolean,
    onOpenMaps: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth(),
        tron = tron,
        contentPadding = PaddingValues(AppTokens.Spacing.md),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TronIcon(
                Icons.Default.LocationOn,
                contentDescription = null,
                tint = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
                size = AppTokens.Icon.md,
            )
            Spacer(Modifier.width(AppTokens.Spacing.sm))
            // The weight of 1f gives the text column all the row width left after the icon and
            // spacer, so a long label wraps inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = location.label,
                    color = if (tron) tronText else MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xxs))
                // The coordinate text comes from LocationManagerValidation.coordinateLine, so any
                // change to how coordinates are shown belongs there.
                Text(
                    text = LocationManagerValidation.coordinateLine(location.latitude, location.longitude),
                    color = if (tron) tronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                )
            }
        }
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        // FlowRow moves buttons onto a new line when the card is too narrow, with the same xs gap
        // both across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            // The buttons always appear in this order: maps, share, edit, remove.
            LocationManagerRowAction(Icons.Default.Map, "Open in maps", onOpenMaps)
            LocationManagerRowAction(Icons.Default.Share, "Share", onShare)
            LocationManagerRowAction(Icons.Default.Edit, "Edit", onEdit)
            LocationManagerRowAction(Icons.Default.Delete, "Remove", onRemove)
        }
    }
}

@Composable
private fun LocationManagerRowAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The minimum height keeps each action at least touchTargetMin tall even though its content is
    // small.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = AppTokens.Spacing.touchTargetMin),
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        TronIcon(icon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
        Spacer(Modifier.width(AppTokens.Spacing.xs))
        Text(text = label, fontSize = AppTokens.Type.labelMd)
    }
}
