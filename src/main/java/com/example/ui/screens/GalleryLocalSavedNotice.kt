/*
 * Shows a console notice saying the photo was kept locally while cloud sync waits.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

private suspend fun galleryLocalSavedNotice(context: Context) {
    TronConsoleNotifier.notify(context, "Saved to local gallery (Cloud sync pending)")
}
