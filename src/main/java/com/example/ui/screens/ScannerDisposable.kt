/*
 * Stops the given Bluetooth signal scanner when the surrounding Compose effect is disposed.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.util.BluetoothSignalScanner

class ScannerDisposable(private val scanner: BluetoothSignalScanner) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
    }
}
