/*
 * Feeds WebView load progress and page titles into Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class SocialChromeClient(
    private val currentProgressState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val pageTitleState: MutableState<String>
) : android.webkit.WebChromeClient() {
    override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        currentProgressState.value = newProgress
        // Reaching 100 also clears the loading flag, even before the page-finished callback fires.
        if (newProgress >= 100) {
            isLoadingState.value = false
        }
    }

    override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
        // Blank titles are ignored so they never overwrite an existing title.
        if (!title.isNullOrBlank()) {
            pageTitleState.value = title
        }
    }
}
