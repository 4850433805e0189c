/*
 * Shows CallerProfileDialog for one sample number, with that caller's record, the shared comments
 * and that number's history; every callback does nothing.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.components.CallerProfileDialog
import com.example.ui.previews.PreviewFixtures

@Composable
fun CallerProfileDialogPreview() {
    // getValue throws if this key is missing from callerMap.
    val caller = PreviewFixtures.callerMap.getValue("+919876543210")
    val comments = coreComments
    val history = PreviewFixtures.logsFor("+919876543210")

    CallerProfileDialog(
        caller = caller,
        comments = comments,
        callHistory = history,
        onDismiss = { },
        onSaveCaller = { _, _ -> },
        onToggleBlock = { _, _ -> }
    )
}
