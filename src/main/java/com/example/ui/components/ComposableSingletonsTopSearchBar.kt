/*
 * Holds one fixed lambda that renders TopSearchBar with "Alex" and a no-op callback.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsTopSearchBar {
    val topSearchBarPreview: @Composable () -> Unit = {
        TopSearchBar("Alex", {})
    }
}
