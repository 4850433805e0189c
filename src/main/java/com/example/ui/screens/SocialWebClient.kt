/*
 * Keeps a WebView on its platform's domain and mirrors page loading into Compose state.
 * onPageStarted sets the loading flag, and onPageFinished clears it and stores the page title,
 * falling back to the platform's display name.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class SocialWebClient(
    private val isLoadingState: MutableState<Boolean>,
    private val platform: SocialPlatform,
    private val pageTitleState: MutableState<String>,
    private val ctx: android.content.Context
) : android.webkit.WebViewClient() {
    override fun onPageStarted(
        view: android.webkit.WebView?,
        url: String?,
        favicon: android.graphics.Bitmap?
    ) {
        isLoadingState.value = true
    }

    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        isLoadingState.value = false
        pageTitleState.value = view?.title ?: platform.displayName
    }

    override fun shouldOverrideUrlLoading(
        view: android.webkit.WebView?,
        request: android.webkit.WebResourceRequest?
    ): Boolean {
        // A request with no URL or no host returns false, which lets the WebView load it.
        val url = request?.url ?: return false
        val host = url.host?.lowercase() ?: return false
        val allowedDomain = platform.allowedDomain.lowercase()

        // Hosts equal to or under the allowed domain, or under a few fixed domains, stay in the
        // WebView; for example, "web.whatsapp.com" passes through ".whatsapp.com".
        return if (host == allowedDomain ||
            host.endsWith(".$allowedDomain") ||
            host.endsWith(".whatsapp.com") ||
            host.endsWith(".telegram.org") ||
            host.endsWith(".google.com") ||
            host.endsWith(".facebook.com")) {
            false // Allow loading in WebView
        } else {
            val scheme = url.scheme?.lowercase()
            // Other web links go to an outside app, and the new-task flag lets startActivity work
            // from a context that is not an Activity. Non-web schemes are simply blocked.
            if (scheme == "http" || scheme == "https") {
                try {
                    val intent = android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        url
                    )
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    // Failure to open externally still blocks the navigation
                }
                true // Intercept and handle, block navigating in this WebView
            } else {
                true // Intercept and handle, block navigating in this WebView
            }
        }
    }
}
