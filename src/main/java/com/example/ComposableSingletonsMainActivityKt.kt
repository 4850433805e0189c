/*
 * Holds ready-made composable lambdas for a snackbar, header rows, icons and text labels, each
 * created once as an object property so every caller reuses the same instance. None reads or
 * writes state: what they draw depends only on their argument and on theme values. Lambdas with a
 * RowScope receiver place their children directly in the caller's Row, while those without one lay
 * out a single child or build their own Row.
 */
package com.example

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronConsoleSnackbar
import com.example.ui.components.TronIcon
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid

// Stateless composable lambdas shared by the MainActivity screens.
object ComposableSingletonsMainActivityKt {
/**
 * Only the snackbar's message text reaches the console-styled snackbar; any action label or
 * dismiss option in the data is ignored.
 */
internal val consoleSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        TronConsoleSnackbar(data.visuals.message)
    }
/**
 * Fixed badge text with tight padding; the chip content color comes from the theme helper called
 * with true, the same flag on every use.
 */
internal val activeBadge: @Composable () -> Unit = {
        Text(
            text = "ACTIVE",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = WhoCallerThemeStyle.filterChipContent(true),
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
internal val endCallLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "End Call",
            color = MaterialTheme.colorScheme.onError,
            fontSize = fluid(11.sp),
            fontWeight = FontWeight.Bold
        )
    }
/**
 * With softWrap off and maxLines at 1, a label wider than its slot is clipped rather than moved
 * onto a second line.
 */
internal val setupNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Setup Now",
            fontSize = fluid(11.sp),
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1
        )
    }
/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
internal val paletteIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Palette,
            null,
            Modifier.size(24.dp),
            MaterialTheme.colorScheme.primary
        )
    }
internal val callScreenLookTitle: @Composable () -> Unit = {
        Text(text = "Call Screen Look", fontWeight = FontWeight.Bold)
    }
internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
/**
 * This lambda has no RowScope receiver, so it builds its own Row to keep the icon and title on one
 * vertically centred line.
 */
internal val permissionRequiredTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
                TronIcon(
                    Icons.Default.Security,
                    null,
                    Modifier.size(24.dp),
                    MaterialTheme.colorScheme.error
                )
                // The 8dp spacer keeps the icon from touching the title text.
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Permission Required",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
        }
    }
internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open Settings", fontWeight = FontWeight.Bold)
    }
internal val plainCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
/**
 * Through the RowScope receiver, the icon, spacer and text line up in the caller's row in that
 * order.
 */
internal val updateAppLabel: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Update App to Continue",
            fontSize = fluid(14.sp),
            fontWeight = FontWeight.Bold
        )
    }
/**
 * Same text as the lambda below but at 13sp and bold, so callers choose between two visual
 * weights.
 */
internal val setItUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Set it up", fontSize = fluid(13.sp), fontWeight = FontWeight.Bold, maxLines = 1)
    }
internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Not now", fontSize = fluid(13.sp), fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
/**
 * The smaller, semi-bold variant of the "Set it up" label.
 */
internal val smallSetItUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Set it up", fontSize = fluid(12.sp), fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
