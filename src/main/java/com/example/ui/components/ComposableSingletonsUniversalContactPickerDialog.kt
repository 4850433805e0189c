/*
 * Supplies the contact picker dialog's icons and placeholder as lambdas built once, so the same
 * instances are passed on every recomposition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsUniversalContactPickerDialog {
    /**
     * Has no size modifier, so TronIcon's default size applies.
     */
    val dialogCloseIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close") }

    val searchPlaceholderText: @Composable () -> Unit = {
        Text("Search name or phone number...", fontSize = AppTokens.Type.bodyMd)
    }

    /**
     * Tinted with the primary color, whereas the tag filter's search icon uses onSurfaceVariant.
     */
    val searchIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Search,
            "Search",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Uses a fixed 16.dp size instead of the small icon token.
     */
    val clearIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Clear", modifier = Modifier.size(16.dp))
    }
}
