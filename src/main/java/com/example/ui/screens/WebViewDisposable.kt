/*
 * Tears down the WebView held in state when a Compose effect leaves composition, and does nothing
 * if the state is null.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposable(
    private val webViewState: MutableState<android.webkit.WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.let { wv ->
            try {
                wv.stopLoading()
                wv.onPause()
                wv.clearHistory()
            } catch (e: Exception) {
                com.example.util.SafeLog.w("SocialWeb", "The browser could not be stopped cleanly", e)
            }
            // This sits in its own try so that detaching and destroy still run if stopping failed.
            // The view is removed from its parent before it is destroyed.
            try {
                (wv.parent as? android.view.ViewGroup)?.removeView(wv)
                wv.destroy()
            } catch (e: Exception) {
                com.example.util.SafeLog.w("SocialWeb", "The browser could not be shut down cleanly", e)
            }
        }
    }
}
