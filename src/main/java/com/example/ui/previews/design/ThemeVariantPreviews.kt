/*
 * Renders one fixed sample screen under several theme variants for Compose previews. A private
 * showcase stacks the top app bar, search bar, two cards and the bottom controls, using sample
 * text and no-op callbacks. Each preview function wraps that same showcase in PreviewTheme with a
 * boolean and a theme name, so any change to the showcase appears in every variant.
 */
package com.example.ui.previews.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.WhoCallerTab
import com.example.ui.components.PremiumCard
import com.example.ui.components.WhoCallerBottomNavBar
import com.example.ui.components.FloatingActionDock
import com.example.ui.components.TopSearchBar
import com.example.ui.components.WhoCallerTopAppBar
import com.example.ui.previews.PreviewTheme

/**
 * Paints the theme's background color across the full-size column, so each variant's own
 * background fills the whole preview.
 */
@Composable private fun ThemeShowcase() {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        WhoCallerTopAppBar(title = "WhoCaller", subtitle = "Bengaluru, Karnataka")
        TopSearchBar(query = "Aarav", onQueryChange = {})
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PremiumCard(Modifier.fillMaxWidth()) {
                Text("Likely scam call", color = MaterialTheme.colorScheme.onSurface)
            }
            // Differs from the first card only by its fill, so both card states can be compared
            // within each theme.
            PremiumCard(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primaryContainer) {
                Text("Protection Active 24/7", color = MaterialTheme.colorScheme.onSurface)
            }
        }
        // The weighted spacer takes all leftover height, pushing the dock and navigation bar to
        // the bottom.
        Spacer(Modifier.weight(1f))
        // align is available because this sits in the outer Column's scope; it right-aligns the
        // dock above the navigation bar.
        FloatingActionDock(activeTab = WhoCallerTab.CALLS, onTabSelected = {}, modifier = Modifier.align(Alignment.End))
        WhoCallerBottomNavBar(activeTab = WhoCallerTab.CALLS, onTabSelected = {})
    }
}

/**
 * Only LIGHT passes false to PreviewTheme; the other four pass true and differ by name alone.
 */
@Preview(name = "LIGHT", showBackground = true)
@Composable fun ThemeLightPreview() { PreviewTheme(false, "LIGHT") { ThemeShowcase() } }

@Preview(name = "DARK", showBackground = true)
@Composable fun ThemeDarkPreview() { PreviewTheme(true, "DARK") { ThemeShowcase() } }

@Preview(name = "CYBERPUNK", showBackground = true)
@Composable fun ThemeCyberpunkPreview() { PreviewTheme(true, "CYBERPUNK") { ThemeShowcase() } }

@Preview(name = "GOLD", showBackground = true)
@Composable fun ThemeGoldPreview() { PreviewTheme(true, "GOLD") { ThemeShowcase() } }

@Preview(name = "TRON_AI", showBackground = true)
@Composable fun ThemeTronAiPreview() { PreviewTheme(true, "TRON_AI") { ThemeShowcase() } }
