/*
 * Closes the cloud storage vault meter when its disposable effect leaves composition.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.components.SurfaceMeter

private class VaultMeterDisposable(
    private val vaultMeter: SurfaceMeter,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // Every dispose passes the stored context and the same fixed meter name.
        vaultMeter.close(context, "CLOUD_STORAGE_VAULT")
    }
}
