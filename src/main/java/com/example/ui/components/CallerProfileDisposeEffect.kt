/*
 * Supplies a result for a disposable effect whose dispose step does nothing.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult

private fun CallerProfileDisposeEffect(): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {}
}
