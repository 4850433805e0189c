/*
 * Reloads the work book from the cloud, then shows a notice; if the reload throws, no notice
 * appears.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier
import com.example.util.CloudBusinessCrmManager

internal suspend fun refreshWorkBook(context: Context) {
    CloudBusinessCrmManager.refreshFromCloud(context)
    TronConsoleNotifier.notify(context, "Your work book was refreshed.")
}
