/*
 * Vault links that Android hands to MainActivity: the link becomes a VaultDocumentRequest, and
 * VaultDocumentLinkDialog shows it over the activity, from a Compose view of its own that leaves
 * with the dialog. The links are the file host's share address (https://files.example/f/<id>, with
 * an optional token), its download address (file.php?id=<id>) and the vault address a Drive row
 * shares for a file without a cloud copy (https://sampleapp.example/vault/<number>/<file name>),
 * which names a file kept on this phone.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import com.example.ui.theme.WhoCallerTheme
import com.example.util.ContactDocumentVaultManager
import com.example.util.VaultDocumentRequest

/** The request a vault link stands for; null when [uri] is no vault link. */
fun vaultDocumentRequestOf(context: Context, uri: Uri?): VaultDocumentRequest? {
    if (uri == null || !uri.scheme.equals("https", ignoreCase = true)) return null
    val segments = uri.pathSegments
    val fileId = when {
        uri.host == "files.example" && segments.size == 2 && segments[0] == "f" -> segments[1]
        uri.host == "files.example" && segments.lastOrNull() == "file.php" -> uri.getQueryParameter("id").orEmpty()
        uri.host == "sampleapp.example" && segments.size >= 3 && segments[0] == "vault" ->
            ContactDocumentVaultManager.getFilesForContact(context, segments[1])
                .firstOrNull { it.fileName == segments.drop(2).joinToString("/") }?.fileId.orEmpty()
        else -> return null
    }
    return VaultDocumentRequest(fileId, uri.getQueryParameter("token"), uri.toString())
}

/** Shows [request] in VaultDocumentLinkDialog over [activity] until the dialog is dismissed. */
fun showVaultDocumentLink(activity: ComponentActivity, request: VaultDocumentRequest) {
    // Posted, so a link that starts the activity is shown after setContent has put up its screen.
    activity.window.decorView.post {
        val host = ComposeView(activity)
        host.setContent {
            WhoCallerTheme {
                VaultDocumentLinkDialog(request, onDismiss = { (host.parent as? ViewGroup)?.removeView(host) })
            }
        }
        activity.addContentView(host, ViewGroup.LayoutParams(0, 0))
    }
}
