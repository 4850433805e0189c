/*
 * Launches an external viewer for one vault file and tells the user that no app could handle it
 * when openVaultFile reports failure.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.ContactDocumentVaultManager

/**
 * OpenVaultFileAction
 * 
 * Opens a contact vault file in an external app and notifies
 * the user when no app can handle it.
 */
class OpenVaultFileAction(
    private val context: Context,
    private val vf: ContactDocumentVaultManager.ContactVaultFile
) : () -> Unit {
    override fun invoke() {
        val success = ContactDocumentVaultManager.openVaultFile(context, vf)
        if (!success) {
            TronConsoleNotifier.notify(context, "No app found to open this file")
        }
    }
}
