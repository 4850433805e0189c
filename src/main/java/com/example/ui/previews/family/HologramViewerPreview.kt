/*
 * Renders HologramFullScreenViewer inside PreviewTheme with a close callback that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme

@Composable
fun HologramFullScreenViewerPreview() {
    PreviewTheme {
        HologramFullScreenViewer(onClose = {})
    }
}
