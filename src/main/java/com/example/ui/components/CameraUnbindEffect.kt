/*
 * Unbinds every use case from the process camera provider when the effect is disposed, logging a
 * failure instead of throwing.
 */
package com.example.ui.components

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.SafeLog

private class CameraUnbindEffect(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // get() waits for the provider future before unbinding.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        } catch (e: Exception) {
            SafeLog.w("WhoCheckingPhotoCapture", "The camera could not be released cleanly", e)
        }
    }
}
