/*
 * When the effect leaves composition, ends the tracked status-saver feature session with the
 * crash-recovery stop reason.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

private class WhatsAppStatusSaverDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() { com.example.util.FeatureUsageTracker.stopFeatureSession(context, "WHATSAPP_STATUS_SAVER", com.example.util.FeatureUsageTracker.StopReason.CRASH_RECOVERY) }
}
