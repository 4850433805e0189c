/*
 * Shows a fixed notice that a contact was permanently deleted from the cloud. It performs no
 * deletion itself.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private suspend fun PermanentDeleteNotice(context: Context) {
    TronConsoleNotifier.notify(context, "Permanently deleted contact from Cloud")
}
