package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.WhoCallerTab

/**
 * Every menu button in the bottom row: which screen it opens to, what it says
 * underneath, the two icon shapes (filled when it's the lit one, outlined
 * otherwise), and the internal id used by tests to find it.
 */
internal data class NavItem(
    val tab: WhoCallerTab,
    val label: String,
    val outlinedIcon: ImageVector,
    val filledIcon: ImageVector,
    val testTag: String
)
