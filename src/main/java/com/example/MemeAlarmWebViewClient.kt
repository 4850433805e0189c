/*
 * Injects a script after every page load that restyles the page for full-screen video playback.
 */
package com.example

import android.webkit.WebView
import android.webkit.WebViewClient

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
