/*
 * Gives text-handle-move haptic feedback, then passes one prompt item's prompt text to
 * openInGemini with the captured context. No other field is sent.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class OpenInGeminiAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val item: AiPhotoPromptItem
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        openInGemini(context, item.prompt)
    }
}
