/*
 * Renders three AI screens inside PreviewTheme with the same brand family, passing fixed state and
 * empty callbacks so each screen can be drawn without live data or navigation.
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

@Composable
fun VenomLiveCallScreenPreview() {
    PreviewTheme(brandFamily = "TRON_AI") {
        // The screen is pinned to the CONNECTED call state, and the empty lambdas make its buttons
        // do nothing.
        VenomLiveCallScreenContent(
            callState = AiCallState.CONNECTED,
            onEndCall = {}, onToggleSpeaker = {}, onBack = {}
        )
    }
}

@Preview(name="Venom: AI Settings", showBackground=true, backgroundColor=0xFF000000)
@Composable
fun VenomAiSettingsScreenPreview() {
    PreviewTheme(brandFamily = "TRON_AI") {
        // Volume 85 and attitude index 0 are fixed sample values.
        VenomAiSettingsScreenContent(
            voiceVolume = 85f, attitudeSelected = 0,
            onVolumeChange = {}, onAttitudeChange = {}, onBack = {}
        )
    }
}

@Preview(name="SpideyAI: AI Settings", showBackground=true, backgroundColor=0xFF000000)
@Composable
fun SpideyAiSettingsScreenPreview() {
    PreviewTheme(brandFamily = "TRON_AI") {
        SpideyAiSettingsScreenContent(
            voiceVolume = 70f, onVolumeChange = {}, onBack = {}
        )
    }
}
