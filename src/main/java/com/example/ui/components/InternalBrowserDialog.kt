/*
 * An in-app browser shown as a full-screen dialog: a WebView with a title bar (share, open in the
 * system browser, refresh, close), a progress bar while a page loads and a retry note when the
 * main page fails. The WebView's callbacks land in Compose state through
 * InternalBrowserWebViewClient and InternalBrowserWebChromeClient, and the view is destroyed by
 * InternalBrowserWebViewDisposer when the dialog leaves. The slot lambdas for the bar's controls
 * stand here too; each icon goes through TronIcon with a Material icon, a spoken description and a
 * theme colour read when the lambda runs.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.SafeLog
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val shareLinkIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Share,
        contentDescription = "Share Link",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Tinted with the primary colour, unlike the onSurfaceVariant share and refresh icons, so this
 * action stands out.
 */
val openInChromeIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = "Open in Chrome",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Typed as a RowScope extension to fit button content slots, which take a RowScope receiver.
 */
val closeButtonText: @Composable RowScope.() -> Unit = { Text("Close", fontWeight = FontWeight.Bold) }

/**
 * Passes no size modifier, unlike the 18.dp share and 20.dp open icons, leaving size to TronIcon.
 */
val refreshIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Refresh,
        contentDescription = "Refresh",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Opens [url] inside the app. [title] shows until the page reports its own; [onClose] runs from
 * the close controls and from back.
 */
@Composable
fun InternalBrowserDialog(
    url: String,
    title: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val isLoading = remember { mutableStateOf(true) }
    val loadStarted = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val currentUrl = remember { mutableStateOf(url) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val loadProgress = remember { mutableStateOf(0) }
    val pageTitle = remember { mutableStateOf(title) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    DisposableEffect(Unit) { onDispose { InternalBrowserWebViewDisposer(webViewInstance).dispose() } }

    // Back steps through the page history first and closes only at its start.
    val onBack = { webViewInstance.value?.takeIf { it.canGoBack() }?.goBack() ?: onClose() }
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(pageTitle.value, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(currentUrl.value, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, currentUrl.value)
                    context.startActivity(Intent.createChooser(send, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, content = shareLinkIcon)
                IconButton(onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl.value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        SafeLog.w("InternalBrowserDialog", "No browser could open the link", e)
                    }
                }, content = openInChromeIcon)
                IconButton(onClick = { webViewInstance.value?.reload() }, content = refreshIcon)
                TextButton(onClick = onClose, content = closeButtonText)
            }
            if (isLoading.value) {
                LinearProgressIndicator(progress = { loadProgress.value / 100f }, modifier = Modifier.fillMaxWidth())
            }
            Box(Modifier.fillMaxSize()) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = InternalBrowserWebViewClient(isLoading, loadStarted, loadFailed, currentUrl, canGoBack, canGoForward, ctx)
                            webChromeClient = InternalBrowserWebChromeClient(loadProgress, isLoading, pageTitle)
                            loadUrl(url)
                            webViewInstance.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                if (loadFailed.value) {
                    Column(
                        Modifier.align(Alignment.Center).background(MaterialTheme.colorScheme.surface).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("This page could not be loaded.", color = MaterialTheme.colorScheme.onSurface)
                        TextButton(onClick = { webViewInstance.value?.reload() }) { Text("Try again") }
                    }
                }
            }
        }
    }
}
