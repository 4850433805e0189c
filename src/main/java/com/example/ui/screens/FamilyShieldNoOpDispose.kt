/*
 * Effect cleanup that does nothing, for an effect with nothing to release.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class FamilyShieldNoOpDispose : DisposableEffectResult {
    override fun dispose() {}
}
