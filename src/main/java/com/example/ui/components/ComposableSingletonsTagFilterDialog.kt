/*
 * Holds the dialog's fixed pieces (placeholder text, icons and button labels) as lambdas built
 * once, so each caller gets the same instance on every recomposition. Colors come from
 * MaterialTheme when a lambda runs, so they follow the active theme.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens

/**
 * Shared composable lambdas for [TagFilterDialog].
 */
internal object ComposableSingletonsTagFilterDialog {
    /**
     * Placeholder text sized with the large-label token.
     */
    val searchLabelsText: @Composable () -> Unit = {
        Text("Search labels...", fontSize = AppTokens.Type.labelLg)
    }

    val searchIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Search,
            "Search",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Leaves out the tint argument, so TronIcon's default tint applies, unlike the other icons
     * here.
     */
    val clearIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Close,
            "Clear",
            modifier = Modifier.size(AppTokens.Icon.sm)
        )
    }

    /**
     * Looks the same as clearIcon but has its own lambda and the "Close" description, so screen
     * readers tell the two apart.
     */
    val closeIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Close,
            "Close",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The RowScope receiver matches Material3 button content slots, so this fits a TextButton
     * directly; its 11.sp size is fixed rather than taken from a token.
     */
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
    }

    /**
     * Also typed for a RowScope button slot, using the medium-label token in semibold.
     */
    val resetAllLabel: @Composable RowScope.() -> Unit = {
        Text("Reset All", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold)
    }
}
