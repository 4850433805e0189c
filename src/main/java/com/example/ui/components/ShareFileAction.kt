/*
 * Builds a plain-text send intent carrying a file's download link and opens the system chooser so
 * the user can pick the app to share with.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import com.example.util.ContactDocumentVaultManager

/**
 * ShareFileAction
 * 
 * Shares a download link for a vault file, using its cloud URL when set
 * and a built vault link otherwise, through an app chooser.
 */
class ShareFileAction(
    private val vf: ContactDocumentVaultManager.ContactVaultFile,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only cloudUrl falls back to a link built from the file's phone and
        // file name, which are inserted without encoding.
        val shareText = if (vf.cloudUrl.isNotBlank()) {
            vf.cloudUrl
        } else {
            "https://sampleapp.example/vault/${vf.phone}/${vf.fileName}"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Secure Document: ${vf.fileName}")
            putExtra(
                Intent.EXTRA_TEXT,
                "Protected Drive Document: ${vf.fileName}\n" +
                        "Authorize & download in SampleApp:\n" +
                        shareText
            )
        }
        // The chooser is started from the given context as is, and no extra flags are added to
        // either intent.
        context.startActivity(Intent.createChooser(intent, "Share Secure Download Link"))
    }
}
