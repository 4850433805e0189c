/*
 * Holds composable lambdas as top-level values, so each one is built once and callers pass the
 * same slot content on every composition. They cover an empty slot, a back-arrow navigation icon
 * and a sample WhoCallerTopAppBar.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Slot content that renders nothing.
internal val emptyTopAppBarSlot: @Composable () -> Unit = {
    }

/**
 * The tint reads onSurface from the current theme at composition time.
 */
internal val backNavigationIcon: @Composable () -> Unit = {
        TronIcon(
            vector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

/**
 * Only two fixed sample strings are passed.
 */
internal val whoCallerTopAppBarPreview: @Composable () -> Unit = {
        WhoCallerTopAppBar("Calls", "24 missed today")
    }
