/*
 * Releases camera resources when a Compose disposable effect ends. It unbinds every use case from
 * the process camera provider, then shuts down the camera executor.
 */
package com.example.ui.components

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.SafeLog
import java.util.concurrent.ExecutorService

/**
 * Unbinds all camera use cases and shuts down the camera executor when the effect is disposed.
 */
class CameraReleaser(
    private val context: Context,
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // get() waits for the provider future, and any failure is only logged.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        } catch (e: Exception) {
            SafeLog.w("DocScanner", "The camera could not be released cleanly: ${e.message}")
        }
        // Reached even when unbinding threw, because the catch swallows the exception.
        cameraExecutor.shutdown()
    }
}
