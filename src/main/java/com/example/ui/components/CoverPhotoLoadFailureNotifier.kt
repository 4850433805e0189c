/*
 * Posts a console notice that a cover image failed to load, with the exception's message appended.
 */
package com.example.ui.components

import android.content.Context

internal class CoverPhotoLoadFailureNotifier(
    private val context: Context,
    private val e: Exception
) {
    operator fun invoke() {
        TronConsoleNotifier.notify(
            context = context,
            message = "Failed to load cover image: ${e.message}"
        )
    }
}
