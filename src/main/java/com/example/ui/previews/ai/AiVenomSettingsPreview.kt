/*
 * Renders the Venom AI settings screen inside PreviewTheme with the Tron theme, passing fixed state
 * and empty callbacks so it can be drawn without live data or navigation.
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

@Preview(name="Venom: AI Settings", showBackground=true, backgroundColor=0xFF000000)
@Composable
fun VenomAiSettingsScreenPreview() {
    PreviewTheme(themeMode = "TRON_AI") {
        // Volume 85 and attitude index 0 are fixed sample values.
        VenomAiSettingsScreenContent(
            voiceVolume = 85f, attitudeSelected = 0,
            onVolumeChange = {}, onAttitudeChange = {}, onBack = {}
        )
    }
}
