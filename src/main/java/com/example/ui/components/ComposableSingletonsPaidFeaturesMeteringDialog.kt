/*
 * Holds ready-made composable content for an alert-threshold dialog: button labels, a title row
 * with an icon and heading, an amount field label, and a large shield icon. Every lambda is a val
 * created once when the object initializes, so each caller gets the same instance, and none holds
 * state. The RowScope receivers fit the content slot of Material 3 buttons.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsPaidFeaturesMeteringDialogKt {
    /**
     * This Cancel label uses the theme's onSurfaceVariant so it reads as secondary, while the
     * Cancel label below sets no color and takes the content color of whatever encloses it.
     */
    internal val alertCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val saveAlertSettingLabel: @Composable RowScope.() -> Unit = {
        Text("Save Alert Setting", fontWeight = FontWeight.Bold)
    }

    internal val confirmAndActivateLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm & Activate", fontWeight = FontWeight.Bold)
    }

    internal val activateCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    // Dialog title row: alert icon followed by the heading text
    internal val alertThresholdTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(
                Icons.Default.NotificationsActive,
                null,
                Modifier.size(AppTokens.Icon.md),
                Color(0xFFD97706),
            )
            // The 8.dp spacer separates icon and heading, and the Row's vertical centering keeps
            // the 16.sp text aligned with the icon.
            Spacer(Modifier.width(8.dp))
            Text(
                "Usage Alert Threshold",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * The escape is the Indian rupee sign, so the label names the currency of the entered amount.
     */
    internal val alertAmountLabel: @Composable () -> Unit = {
        Text("Alert Amount in \u20b9")
    }

    /**
     * The shield takes the theme's primary color, so it follows the active color scheme.
     */
    internal val shieldIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Shield,
            null,
            Modifier.size(AppTokens.Icon.xl),
            MaterialTheme.colorScheme.primary,
        )
    }
}
