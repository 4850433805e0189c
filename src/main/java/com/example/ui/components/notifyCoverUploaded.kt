/*
 * Posts a console notice that the cover banner upload and live sync succeeded.
 */
package com.example.ui.components

import android.content.Context

private fun notifyCoverUploaded(context: Context) {
    TronConsoleNotifier.notify(context, "✅ Cover banner uploaded & synced live!")
}
