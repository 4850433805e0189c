/*
 * Previews the Bluetooth phone finder screen (the business lead badge previews of the call screen
 * stand in CallScreenLeadBadgePreviews.kt).
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.BluetoothPhoneFinderScreen

/**
 * heightDp = 900 gives this screen a taller canvas than the default, so more of its content fits
 * in one render.
 */
@Preview(
    showBackground = true,
    name = "Bluetooth Phone Finder Idea 3.txt — Bluetooth phone finder · single green tile",
    heightDp = 900
)
@Composable
fun BluetoothPhoneFinderScreenPreview() {
    PreviewTheme {
        BluetoothPhoneFinderScreen(onBack = {})
    }
}
