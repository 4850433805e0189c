/*
 * Copies WebView progress and title callbacks into Compose state that the browser UI reads.
 */
package com.example.ui.components

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class InternalBrowserWebChromeClient(
    private val loadProgressDelegate: MutableState<Int>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val pageTitleDelegate: MutableState<String>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadProgressDelegate.value = newProgress
        // Loading counts as ongoing for any progress below 100.
        isLoadingDelegate.value = newProgress < 100
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Null or blank titles are skipped, so the last real title stays shown.
        if (title.isNullOrBlank().not()) {
            pageTitleDelegate.value = title!!
        }
    }
}
