/*
 * Renders the app's shared chrome pieces (search bar, top app bar, brand mark, bottom navigation,
 * action dock and dialer number display) as Compose design-time previews, each in a fixed-size
 * frame. Every preview wraps its component in PreviewTheme so all of them draw under one theme.
 * Callbacks are empty lambdas, so taps in a preview change nothing. Preview names share a numbered
 * chrome prefix.
 */
package com.example.ui.previews.design

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.WhoCallerTab
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.DialerNumberDisplay
import com.example.ui.components.FloatingActionDock
import com.example.ui.components.TopSearchBar
import com.example.ui.components.WhoCallerBottomNavBar
import com.example.ui.components.WhoCallerBrandMark
import com.example.ui.components.WhoCallerTopAppBar

/**
 * Gives the bar only an empty query and its callback. The other parameters keep their defaults,
 * so this frame is the baseline for the next preview.
 */
@Preview(name = "01-chrome-search-bar", widthDp = 360, heightDp = 80)
@Composable
fun ChromeTopSearchBarPreview() = PreviewTheme {
    TopSearchBar(
        query = "",
        onQueryChange = {},
    )
}

@Preview(name = "02-chrome-search-bar-actions", widthDp = 360, heightDp = 80)
@Composable
fun ChromeTopSearchBarWithActionsPreview() = PreviewTheme {
    // Uses the same bar as above but adds a voice action and two trailing icons, which fills the
    // optional slots the first preview leaves empty.
    TopSearchBar(
        query = "",
        onQueryChange = {},
        onVoiceClick = {},
        trailingContent = {
            Icon(Icons.Default.People, "Show contacts")
            Icon(Icons.Default.Groups, "Scan group")
        },
    )
}

@Preview(name = "03-chrome-top-app-bar", widthDp = 360, heightDp = 80)
@Composable
fun ChromeWhoCallerTopAppBarPreview() = PreviewTheme {
    // With showBack left false, this frame shows the bar without a back control.
    WhoCallerTopAppBar(
        title = "Who Caller",
        subtitle = "Call history",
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
        showBack = true,
        onBack = {},
    )
}

@Preview(name = "05-chrome-brand-mark", widthDp = 120, heightDp = 120)
@Composable
fun ChromeWhoCallerBrandMarkPreview() = PreviewTheme {
    // The 24 dp padding on each side leaves the mark a 72 dp square inside the 120 dp frame.
    WhoCallerBrandMark(modifier = Modifier.padding(24.dp).size(72.dp))
}

@Preview(name = "06-chrome-bottom-nav", widthDp = 360, heightDp = 72)
@Composable
fun ChromeWhoCallerBottomNavBarPreview() = PreviewTheme {
    WhoCallerBottomNavBar(
        activeTab = WhoCallerTab.DIALER,
        onTabSelected = {},
    )
}

@Preview(name = "07-chrome-fab-dock", widthDp = 360, heightDp = 120)
@Composable
fun ChromeFloatingActionDockPreview() = PreviewTheme {
    FloatingActionDock(
        modifier = Modifier.padding(24.dp),
        activeTab = WhoCallerTab.CALLS,
        onTabSelected = {},
    )
}

@Preview(name = "08-chrome-dialer-number-display", widthDp = 360, heightDp = 80)
@Composable
fun ChromeDialerNumberDisplayPreview() = PreviewTheme {
    // The caret sits after the last digit, and moving it does nothing.
    DialerNumberDisplay(raw = "5551234567", caretPosition = 10, onCaretChange = {})
}
