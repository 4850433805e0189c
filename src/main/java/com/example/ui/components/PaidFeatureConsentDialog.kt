/*
 * The consent page a paid feature must pass before it is switched on. The page is served next to
 * the cloud API (PaidFeatureConsent.buildConsentUrl) and shown in a WebView; it answers by opening
 * a whocallerconsent:// link, which is read back with PaidFeatureConsent.parseDecision and handed
 * to onDecision. A page that fails to load offers "Try again" and "Close".
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.PaidFeatureConsent

/**
 * Consent page for [featureTag]. [onDecision] gets ACCEPT or DECLINE from the page; [onDismiss]
 * closes without a decision.
 */
@Composable
fun PaidFeatureConsentDialog(
    featureTag: String,
    onDecision: (PaidFeatureConsent.Decision) -> Unit,
    onDismiss: () -> Unit,
) {
    val pieces = ComposableSingletonsPaidFeatureConsentDialogKt
    val url = remember(featureTag) { PaidFeatureConsent.buildConsentUrl(featureTag) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    DisposableEffect(Unit) { onDispose { InternalBrowserWebViewDisposer(webView).dispose() } }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Before you switch it on", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                Box(Modifier.fillMaxSize()) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                        val link = request?.url?.toString() ?: return false
                                        if (!link.startsWith(PaidFeatureConsent.SCHEME + ":", ignoreCase = true)) return false
                                        val decision = PaidFeatureConsent.parseDecision(link, featureTag)
                                        if (decision != PaidFeatureConsent.Decision.NONE) onDecision(decision)
                                        return true
                                    }

                                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                        loading.value = true
                                        failed.value = false
                                    }

                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        loading.value = false
                                    }

                                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                        if (request?.isForMainFrame == true) {
                                            failed.value = true
                                            loading.value = false
                                        }
                                    }
                                }
                                loadUrl(url)
                                webView.value = this
                            }
                        },
                    )
                    if (failed.value) {
                        Column(
                            Modifier.align(Alignment.Center).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("The consent page could not be loaded.")
                            Row {
                                TextButton(onClick = { webView.value?.loadUrl(url) }, content = pieces.tryAgainLabel)
                                TextButton(onClick = onDismiss, content = pieces.closeLabel)
                            }
                        }
                    }
                }
            }
        }
    }
}
