/*
 * Holds fixed composable content blocks (button labels, chip icons, dialog titles and texts, a
 * snackbar item and a small badge) as stored lambdas for the calls screen. Each is a val on a
 * nested object, built once when the object is first used, so callers pass the same instance on
 * every recomposition instead of creating a new lambda. None of them hold state. Output changes
 * only with theme values read during composition. Those with a RowScope receiver fit button
 * content slots, consoleSnackbar takes SnackbarData, and the rest fit plain slots such as icons, titles
 * and texts.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tune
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
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid

/**
 * Shared composable lambdas used by the calls screen.
 */
internal object ComposableSingletons {

    // -------------------------------------------------------------------- //
    // CallsScreen.kt
    // -------------------------------------------------------------------- //

    internal object CallsScreenLambdas {
        /**
         * Its text colour is onPrimary, so this label only reads well on a primary-coloured
         * container. Its size goes through fluid rather than an AppTokens type size.
         */
        internal val fixButtonText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Fix",
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = fluid(13.sp),
                fontWeight = FontWeight.Bold
            )
        }
        internal val clearLabelFiltersText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Clear Label Filters",
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.SemiBold
            )
        }
        /**
         * Size is a literal 13.dp while closeChipIcon uses AppTokens.Icon.xs. Both icons always pass
         * false to filterChipContent, so their tint never follows the chip's state.
         */
        internal val tuneChipIcon: @Composable () -> Unit = {
            TronIcon(
                imageVector = Icons.Filled.Tune,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = WhoCallerThemeStyle.filterChipContent(false)
            )
        }
        internal val closeChipIcon: @Composable () -> Unit = {
            TronIcon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.xs),
                tint = WhoCallerThemeStyle.filterChipContent(false)
            )
        }
        internal val importSystemCallLogsText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Import System Call Logs",
                fontSize = AppTokens.Type.labelLg,
                fontWeight = FontWeight.Bold
            )
        }
        /**
         * Called with the SnackbarData of each message the host shows, and wraps the console
         * snackbar in 12.dp of horizontal padding.
         */
        internal val consoleSnackbar: @Composable (SnackbarData) -> Unit = { data ->
            TronConsoleSnackbar(
                data = data,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
        /**
         * Delete and Cancel form the confirm and dismiss button labels, with deleteCallTitle and deleteCallMessage
         * as the matching title and text.
         */
        internal val deleteCallConfirmText: @Composable RowScope.() -> Unit = {
            Text(text = "Delete")
        }
        internal val deleteCallCancelText: @Composable RowScope.() -> Unit = {
            Text(text = "Cancel")
        }
        internal val deleteCallTitle: @Composable () -> Unit = {
            Text(text = "Delete this call?")
        }
        internal val deleteCallMessage: @Composable () -> Unit = {
            Text(text = "This removes the call from WhoCaller's call history. You can undo it straight afterwards.")
        }
        /**
         * Open Settings and Not now pair with the bold titleMedium title in locationNotFoundTitle.
         */
        internal val openSettingsText: @Composable RowScope.() -> Unit = {
            Text(text = "Open Settings")
        }
        internal val notNowText: @Composable RowScope.() -> Unit = {
            Text(text = "Not now")
        }
        internal val locationNotFoundTitle: @Composable () -> Unit = {
            Text(
                text = "We could not find where you are",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
        /**
         * Close is a dismiss label that sits beside the bold title in callerPhotoTitle.
         */
        internal val callerPhotoCloseText: @Composable RowScope.() -> Unit = {
            Text(text = "Close")
        }
        internal val callerPhotoTitle: @Composable () -> Unit = {
            Text(
                text = "Give this caller their own face",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
        /**
         * Row with start arrangement and a 6.dp by 1.dp padding keeps this badge compact. Its
         * single Text uses the primary colour and a fluid 9.sp bold font.
         */
        internal val whoCallerCloudBadge: @Composable () -> Unit = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
            ) {
                Text(
                    text = "☁️ WhoCaller Cloud",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = fluid(9.sp),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
