/*
 * Switches the rear camera torch off when the DisposableEffect returning this result is disposed.
 */
package com.example.ui.components

import android.hardware.camera2.CameraManager

import androidx.compose.runtime.DisposableEffectResult

private class TorchOffOnDispose(
    private val rearCameraId: String?,
    private val cameraManager: CameraManager?,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // A null id or manager skips the call, and any exception from setTorchMode is only
            // logged, so disposal never throws.
            if (rearCameraId != null && cameraManager != null) {
                cameraManager.setTorchMode(rearCameraId, false)
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("DjPartyDialog", "Something in this part did not work", e)
        }
    }
}
