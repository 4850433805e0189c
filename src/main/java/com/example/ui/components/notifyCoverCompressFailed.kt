/*
 * Posts a console notice that compressing the cover image failed.
 */
package com.example.ui.components

import android.content.Context

private fun notifyCoverCompressFailed(context: Context) {
    TronConsoleNotifier.notify(context, "Failed to compress cover image")
}
