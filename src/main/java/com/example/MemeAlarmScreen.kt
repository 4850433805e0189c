/*
 * The ringing screen of a meme alarm: the chosen reel plays full screen under the alarm's title,
 * with snooze and dismiss. A web reel loads in a WebView whose client restyles the page after
 * every load for full-screen looping playback; a reel saved on the phone plays in a VideoView.
 */
package com.example

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.components.TronNeonActionPill
import com.example.ui.theme.TronGold

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MemeAlarmScreen(
    alarmTitle: String,
    videoReelPath: String,
    onDismiss: () -> Unit,
    onSnooze: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            videoReelPath.startsWith("http://") || videoReelPath.startsWith("https://") -> AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        webViewClient = MemeAlarmWebViewClient()
                        loadUrl(videoReelPath)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { webView ->
                    webView.stopLoading()
                    webView.onPause()
                    webView.destroy()
                },
            )
            videoReelPath.isNotBlank() -> AndroidView(
                factory = { context ->
                    VideoView(context).apply {
                        setVideoURI(Uri.parse(videoReelPath))
                        setOnPreparedListener { player -> player.isLooping = true }
                        start()
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(alarmTitle, color = Color.White, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 12.dp)) {
                TronNeonActionPill(text = "Snooze 5 min", onClick = onSnooze, color = TronGold)
                TronNeonActionPill(text = "I'm awake", onClick = onDismiss, color = TronGold, active = true)
            }
        }
    }
}

private class MemeAlarmWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
                // The script adds a stylesheet that hides headers, banners and overlays, blacks
                // out backgrounds and pins the video over the whole viewport. It then loops the
                // first video unmuted at full volume. If play() is rejected, it retries muted. Any
                // script error is swallowed, and the null callback discards the result.
                view?.evaluateJavascript(
                        """
            (function() {
                try {
                    var style = document.createElement('style');
                    style.innerHTML = 'header, nav, .EmbedHeader, .EmbeddedMediaHeader, .banner, .Footer, .Root__top-bar, .ytp-chrome-top, .ytp-watermark, .CookieBanner, .Overlay, .toast { display: none !important; } * { background: #000 !important; } video { width: 100vw !important; height: 100vh !important; object-fit: cover !important; position: fixed !important; top:0 !important; left:0 !important; z-index:999999 !important; }';
                    document.head.appendChild(style);
                    var v = document.querySelector('video');
                    if (v) {
                        v.muted = false;
                        v.volume = 1.0;
                        v.loop = true;
                        v.play().catch(function() { v.muted = true; v.play(); });
                    }
                } catch(e) {}
            })();
        """.trimIndent(),
                        null
                )
    }
}
