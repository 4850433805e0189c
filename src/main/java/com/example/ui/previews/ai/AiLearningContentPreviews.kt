/*
 * Previews two learning screens while the remote API base URL points at a local address, so
 * rendering them never contacts the cloud API. PreviewWithoutCloud wraps both the theme and the
 * screen, so the URL is already set before either one composes.
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.screens.PeterEnglishScreen
import com.example.ui.previews.PreviewTheme
import com.example.util.AppConfig
import com.example.ui.screens.AiPhotoPromptsGalleryScreen

// ─── Learn on your own · stories & photo prompts ───────────────────────────
//
// While these previews are shown, `AppConfig.customApiUrl` points at a local
// address so the screens don't reach the cloud API.

private const val PREVIEW_OFFLINE_API_URL = "https://127.0.0.1:1"

/**
 * Points the remote-AI base URL at a local address for the life of a preview
 * and clears it again when the preview leaves composition.
 */
@Composable
private fun PreviewWithoutCloud(content: @Composable () -> Unit) {
    // The assignment sits in the composable body ahead of content(), so the screen composed below
    // reads the local URL. It is written again on every recomposition.
    AppConfig.customApiUrl = PREVIEW_OFFLINE_API_URL
    DisposableEffect(Unit) {
        // The Unit key registers this effect once. On leaving composition it sets the URL to null,
        // not to whatever value it held before.
        onDispose { AppConfig.customApiUrl = null }
    }
    content()
}

@Preview(showBackground = true, name = "AI Photo Prompts gallery screen")
@Composable
fun AiPhotoPromptsGalleryScreenPreview() {
    PreviewWithoutCloud {
        PreviewTheme { AiPhotoPromptsGalleryScreen(onBack = {}) }
    }
}

@Preview(showBackground = true, heightDp = 900, name = "Peter English screen — Learn here")
@Composable
fun PeterEnglishScreenPreview() {
    PreviewWithoutCloud {
        PreviewTheme { PeterEnglishScreen(onBack = {}) }
    }
}
