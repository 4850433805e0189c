/*
 * Shows a console notice that a photo is being compressed and sent to the cloud.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private fun notifyCompressingAndUploading(context: Context) {
    TronConsoleNotifier.notify(context, "Compressing & uploading to live cloud...")
}
