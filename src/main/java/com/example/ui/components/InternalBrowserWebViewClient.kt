/*
 * Copies the page lifecycle events of a WebView into Compose state and decides which navigations
 * stay inside it. Start, finish and main-frame errors update the loading, failure, URL and history
 * flags. Clicks on web URLs load in the same view, while a few other schemes are passed to the
 * system as view intents.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog

class InternalBrowserWebViewClient(
    private val isLoadingDelegate: MutableState<Boolean>,
    private val loadStartedDelegate: MutableState<Boolean>,
    private val loadFailedDelegate: MutableState<Boolean>,
    private val currentUrlDelegate: MutableState<String>,
    private val canGoBackDelegate: MutableState<Boolean>,
    private val canGoForwardDelegate: MutableState<Boolean>,
    private val ctx: Context
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoadingDelegate.value = true
        loadStartedDelegate.value = true
        // A new load clears any earlier failure, so a retry hides the error state.
        loadFailedDelegate.value = false
        if (url != null) currentUrlDelegate.value = url
        // The history flags fall back to false when no view is passed.
        canGoBackDelegate.value = view?.canGoBack() ?: false
        canGoForwardDelegate.value = view?.canGoForward() ?: false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The failure flag is left untouched here, so a failed main-frame load stays flagged after
        // it finishes.
        isLoadingDelegate.value = false
        if (url != null) currentUrlDelegate.value = url
        canGoBackDelegate.value = view?.canGoBack() ?: false
        canGoForwardDelegate.value = view?.canGoForward() ?: false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only flag main-frame failures; ignore sub-resource errors (ads, fonts, etc.)
        if (request != null && request.isForMainFrame) {
            loadFailedDelegate.value = true
            isLoadingDelegate.value = false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view?.loadUrl(url)
            return true
        }
        if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("whatsapp:")) {
            // Any exception from startActivity, such as no app handling the scheme, is logged, and
            // false is returned so the WebView handles the URL itself.
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                ctx.startActivity(intent)
                true
            } catch (e: Exception) {
                SafeLog.w("InternalBrowserDialog", "Something in this part did not work", e)
                false
            }
        }
        // Any other scheme is left to the WebView.
        return false
    }
}
