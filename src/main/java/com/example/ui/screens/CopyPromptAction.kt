/*
 * Handles the copy action for one prompt item. It gives long-press haptic feedback, puts the
 * prompt text on the system clipboard, reports the copy to LearningContentService and the caller,
 * and then shows a console notification.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.ui.components.TronConsoleNotifier

internal class CopyPromptAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val item: AiPhotoPromptItem,
    private val onPromptCopied: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("AI Prompt", item.prompt)
        clipboard.setPrimaryClip(clip)
        
        // The service receives the item's title, not its id or prompt text.
        com.example.util.LearningContentService.chargePhotoPromptProduced(context, item.title)
        
        // The caller receives the item's id rather than the copied prompt, even though the
        // callback takes a String.
        onPromptCopied(item.id)
        
        TronConsoleNotifier.notify(
            context = context,
            message = "Prompt copied to clipboard!"
        )
    }
}
