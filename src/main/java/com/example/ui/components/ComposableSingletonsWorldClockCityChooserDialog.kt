/*
 * Keeps the fixed pieces of a city-search dialog as shared composable values: a close icon, the
 * search field's placeholder and leading icon, and two list rows. None of them captures state, so
 * each lambda is built once and reused. The rows take LazyItemScope as receiver, so they fit a
 * lazy list's item slot.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The 18 dp is given twice, as a modifier size and as the size argument.
 */
internal val closeIcon: @Composable () -> Unit = {
        TronIcon(
            vector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
            size = 18.dp,
        )
    }

internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search a city or a country")
    }

/**
 * The null contentDescription marks the icon as decorative for accessibility services.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
        TronIcon(
            vector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            size = 16.dp,
        )
    }

internal val showingNowHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Showing now",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

/**
 * Capped at two lines, cut with an ellipsis, so the empty-result row stays short.
 */
internal val noResultsMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No place by that name yet. Try the country instead.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
