/*
 * Releases the browser's WebView when its effect is disposed, detaching it from its parent view
 * before destroy, and does nothing if no WebView was created.
 */
package com.example.ui.components

import android.webkit.WebView
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class InternalBrowserWebViewDisposer(
    private val webViewInstanceDelegate: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewInstanceDelegate.value?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
    }
}
