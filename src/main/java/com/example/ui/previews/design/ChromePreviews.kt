/*
 * Renders the app's shared chrome pieces (search bar, top app bar, brand mark, bottom navigation,
 * action dock and dialer number display) as Compose design-time previews, each in a fixed-size
 * frame. Every preview wraps its component in PreviewTheme so all of them draw under one theme.
 * Callbacks are empty lambdas, so taps in a preview change nothing. Preview names share a numbered
 * chrome prefix.
 */
package com.example.ui.previews.design

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.DialerNumberDisplay
import com.example.ui.components.FloatingActionDock
import com.example.ui.components.TopSearchBar
import com.example.ui.components.WhoCallerBottomNavBar
import com.example.ui.components.WhoCallerBrandMark
import com.example.ui.components.WhoCallerTopAppBar

/**
 * Gives the bar only its two callbacks and a leading icon. The other parameters keep their
 * defaults, so this frame is the baseline for the next preview.
 */
@Preview(name = "01-chrome-search-bar", widthDp = 360, heightDp = 80)
@Composable
fun ChromeTopSearchBarPreview() = PreviewTheme {
    TopSearchBar(
        onSearchClick = {},
        onIconClick = {},
        leadingIcon = Icons.Default.Add,
    )
}

@Preview(name = "02-chrome-search-bar-actions", widthDp = 360, heightDp = 80)
@Composable
fun ChromeTopSearchBarWithActionsPreview() = PreviewTheme {
    // Uses the same bar as above but adds a content description and two trailing actions, which
    // fills the optional slots the first preview leaves empty.
    TopSearchBar(
        onSearchClick = {},
        onIconClick = {},
        leadingIcon = Icons.Default.Add,
        leadingContentDescription = "Add contact",
        trailingActions = {
            IconsTrailingIcon(Icons.Default.People, "Show contacts")
            IconsTrailingIcon(Icons.Default.Groups, "Scan group")
        },
    )
}

@Preview(name = "03-chrome-top-app-bar", widthDp = 360, heightDp = 80)
@Composable
fun ChromeWhoCallerTopAppBarPreview() = PreviewTheme {
    // With no onBack passed, this frame shows the bar without a back control. textScale is set to
    // 1f, so text is not scaled.
    WhoCallerTopAppBar(
        title = "Who Caller",
        subtitle = "Call history",
        textScale = 1f,
    )
}

@Preview(name = "04-chrome-top-app-bar-back", widthDp = 360, heightDp = 80)
@Composable
fun ChromeWhoCallerTopAppBarWithBackPreview() = PreviewTheme {
    // Supplies onBack and a longer subtitle to show the back variant and how that subtitle fits in
    // 360 by 80 dp.
    WhoCallerTopAppBar(
        title = "Who Caller",
        subtitle = "Call history — tap an entry to unmask",
        onBack = {},
        textScale = 1f,
    )
}

@Preview(name = "05-chrome-brand-mark", widthDp = 120, heightDp = 120)
@Composable
fun ChromeWhoCallerBrandMarkPreview() = PreviewTheme {
    // The 24 dp padding on each side plus the 48 dp mark comes to 96 dp, which fits inside the 120
    // dp square frame.
    WhoCallerBrandMark(modifier = Modifier.padding(24.dp), size = 48.dp)
}

@Preview(name = "06-chrome-bottom-nav", widthDp = 360, heightDp = 72)
@Composable
fun ChromeWhoCallerBottomNavBarPreview() = PreviewTheme {
    WhoCallerBottomNavBar(
        navItems = listOf(
            WhoCallerNavItem(route = "dialer", label = "Dialer", icon = Icons.Default.Call, selected = true),
            WhoCallerNavItem(route = "score", label = "Score", icon = Icons.Default.Shield, selected = false),
            WhoCallerNavItem(route = "contacts", label = "Contacts", icon = Icons.Default.People, selected = false),
        ),
        onSelect = {},
        navigationLabels = emptyMap(),
    )
}

@Preview(name = "07-chrome-fab-dock", widthDp = 360, heightDp = 120)
@Composable
fun ChromeFloatingActionDockPreview() = PreviewTheme {
    FloatingActionDock(
        modifier = Modifier.padding(24.dp),
        primaryLabel = "Call",
        onPrimary = {},
        secondaryLabel = "Secondary",
        onSecondary = {},
    )
}

@Preview(name = "08-chrome-dialer-number-display", widthDp = 360, heightDp = 80)
@Composable
fun ChromeDialerNumberDisplayPreview() = PreviewTheme {
    // showDelete is true so the delete control is drawn, and its onDelete is a no-op.
    DialerNumberDisplay(number = "(555) 123-4567", showDelete = true, onDelete = {})
}
