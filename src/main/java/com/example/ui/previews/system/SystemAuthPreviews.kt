/*
 * Previews the auth and onboarding screen while it is not loading, with default brand settings and
 * empty callbacks.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.AuthOnboardingScreen

@Preview(name = "45 · Auth & Onboarding", showBackground = true)
@Composable
fun AuthOnboardingScreenPreview() = PreviewTheme {
	AuthOnboardingScreen(onDone = {})
}
