/*
 * Shows a quotation recycle-bin notice, switching to the main dispatcher so background coroutines
 * can call it.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun notifyQuotationMovedToRecycleBin(context: Context) {
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Quotation moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
