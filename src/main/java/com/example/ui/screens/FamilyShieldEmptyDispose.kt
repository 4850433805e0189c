/*
 * Effect cleanup with an empty body, for an effect that holds nothing.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class FamilyShieldEmptyDispose : DisposableEffectResult {
    override fun dispose() {}
}
