/*
 * Renders HologramFullScreenViewer inside PreviewTheme with a close callback that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.HologramFullScreenViewer

@Composable
fun HologramFullScreenViewerPreview() {
    PreviewTheme {
        HologramFullScreenViewer(phone = "+15555550102", displayName = "Ravi Menon", onDismiss = {})
    }
}
