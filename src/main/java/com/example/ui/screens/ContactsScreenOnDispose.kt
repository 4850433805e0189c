/*
 * Wraps TronDeckMotion.release() as a DisposableEffectResult, so the release runs whenever
 * dispose() is called.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.components.TronDeckMotion

// releases TronDeckMotion when the screen leaves composition
private class ContactsScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
        TronDeckMotion.release()
    }
}
