/*
 * Renders CallWaitingScreen inside PreviewTheme with a back callback that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme

@Composable
fun CallWaitingScreenPreview() {
    PreviewTheme {
        CallWaitingScreen(onBack = {})
    }
}
