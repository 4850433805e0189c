/*
 * Posts a console notice that the cover banner is being compressed and uploaded.
 */
package com.example.ui.components

import android.content.Context

private fun notifyCoverCompressing(context: Context) {
    TronConsoleNotifier.notify(context, "Compressing & uploading cover banner...")
}
