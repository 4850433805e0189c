/*
 * Previews the profile screen with call recording switched on but recording onboarding not yet
 * marked done. Both change callbacks are no-ops, so toggling leaves the flags as set.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.ProfileScreen

// ── Profile ─────────────────────────────────────────────────────────────

/** The profile screen. */
@Preview(name = "Profile — call recording on", group = "Profile")
@Composable
fun ProfileScreenPreview() {
    PreviewTheme {
        ProfileScreen(onBack = {})
    }
}
