/*
 * Renders two AI screens inside PreviewTheme with the same theme mode, passing empty callbacks so
 * each screen can be drawn without navigation.
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SpideyAiSettingsScreen
import com.example.ui.screens.VenomLiveCallScreen

@Preview(name="SpideyAI: Live Call", showBackground=true, backgroundColor=0xFF000000)
@Composable
fun VenomLiveCallScreenPreview() {
    PreviewTheme(themeMode = "TRON_AI") {
        // The empty lambdas make its buttons do nothing.
        VenomLiveCallScreen(onEndCall = {}, onOpenSettings = {})
    }
}

@Preview(name="SpideyAI: AI Settings", showBackground=true, backgroundColor=0xFF000000)
@Composable
fun SpideyAiSettingsScreenPreview() {
    PreviewTheme(themeMode = "TRON_AI") {
        SpideyAiSettingsScreen(onNavigateBack = {}, onStartTestCall = {})
    }
}
