/*
 * Stops usage meters when the Compose effect is disposed. It stops the current sub-tab's meter and
 * clears the stored tag, then always stops the pipeline meter.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.FeatureUsageTracker

internal class MeteredSubTabDisposable(
    private val meteredSubTabTag: MutableState<String?>,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // The pipeline tag is skipped here because it is stopped once, unconditionally, below.
        meteredSubTabTag.value?.takeIf { it != "BUSINESS_CRM_PIPELINE" }
            ?.let { FeatureUsageTracker.stopLocalMeter(context, it) }
        meteredSubTabTag.value = null
        FeatureUsageTracker.stopLocalMeter(context, "BUSINESS_CRM_PIPELINE")
    }
}
