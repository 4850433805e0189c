/*
 * On dispose, switches the EXPANDED_PINNED_CONTACTS feature session to null, closing the session
 * pinContactSyncWithSession opens.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

class FeatureSessionDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        FeatureUsageTracker.switchFeatureSession(
            context,
            "EXPANDED_PINNED_CONTACTS",
            null,
        )
    }
}
