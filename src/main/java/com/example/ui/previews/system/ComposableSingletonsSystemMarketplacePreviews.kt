/*
 * Holds one composable lambda that draws the incoming request dialog from shared sample data, with
 * all three callbacks empty.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.screens.FullScreenIncomingRequestDialog

internal object `ComposableSingletons$SystemMarketplacePreviewsKt` {
  internal val `lambda$-1982760938`: @Composable () -> Unit = {
    FullScreenIncomingRequestDialog(sampleIncomingRequest, {}, {}, {});
  }
}
