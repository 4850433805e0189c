/*
 * The WhatsApp Web tab: web.whatsapp.com in a WebView with a desktop user agent, through the
 * SocialWebClient / SocialChromeClient pair, behind the parent PIN when a family circle sets one.
 * Signing out clears the web session.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

private const val DESKTOP_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WhatsAppWebScreen(
    parentPinRequired: Boolean,
    isParentPinValid: suspend (String) -> Boolean,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var unlocked by remember(parentPinRequired) { mutableStateOf(!parentPinRequired) }
    if (!unlocked) {
        var pin by remember { mutableStateOf("") }
        Column(modifier.padding(24.dp)) {
            Text("Enter the parent PIN to open WhatsApp Web.")
            OutlinedTextField(pin, { pin = it }, singleLine = true)
            TextButton(onClick = { scope.launch { unlocked = isParentPinValid(pin) } }) { Text("Unlock") }
        }
        return
    }
    val platform = SocialPlatform.WHATSAPP
    val isLoading = remember { mutableStateOf(true) }
    val progress = remember { mutableStateOf(0) }
    val title = remember { mutableStateOf(platform.displayName) }
    Column(modifier.fillMaxSize()) {
        Row {
            TextButton(onClick = onBack) { Text("Back") }
            Text(title.value, Modifier.weight(1f).padding(12.dp), maxLines = 1)
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
        if (isLoading.value) LinearProgressIndicator(progress = { progress.value / 100f }, modifier = Modifier.fillMaxWidth())
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    if (platform.requiresDesktopAgent) settings.userAgentString = DESKTOP_AGENT
                    webViewClient = SocialWebClient(isLoading, platform, title, ctx)
                    webChromeClient = SocialChromeClient(progress, isLoading, title)
                    loadUrl(platform.initialUrl)
                }
            },
            modifier = Modifier.weight(1f),
            onRelease = { it.destroy() }
        )
    }
}
