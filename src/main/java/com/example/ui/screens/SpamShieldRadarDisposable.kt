/*
 * A Compose disposable result that closes the radar meter when the effect leaves composition or
 * restarts, passing the context and a fixed tag.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.components.SurfaceMeter

private class SpamShieldRadarDisposable(
    private val radarMeter: SurfaceMeter,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() = radarMeter.close(context, "REALTIME_SPAM_SHIELD")
}
