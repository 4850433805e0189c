/*
 * Handles clicks and updates state for the prompt gallery. The three click handlers all run in the
 * same order: a haptic tick, then the item's prompt text goes to an external launcher, then the
 * caller's callback runs. The setters each write one value into Compose state, so any composable
 * reading that state recomposes.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Click handlers that open a prompt in ChatGPT, Gemini or a share sheet, and the state setters
// used by the gallery screen.

// Gives haptic feedback, opens the prompt in ChatGPT, then runs the follow-up action.
private fun onOpenInChatGptClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    openInChatGPT(context, item.prompt)
    // onDone runs only after the open call returns. If openInChatGPT throws, the callback is
    // skipped.
    onDone()
}

// Gives haptic feedback, opens the prompt in Gemini, then runs the follow-up action.
private fun onOpenInGeminiClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    openInGemini(context, item.prompt)
    onDone()
}

// Gives haptic feedback, shares the prompt, then runs the follow-up action.
private fun onSharePromptClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    sharePrompt(context, item.prompt)
    // Runs only after sharePrompt returns normally, just like the other two handlers.
    onDone()
}

private fun setTextState(state: MutableState<String>, value: String) {
    // Replaces the whole string, and readers pick up the new value on their next recomposition.
    state.value = value
}

private fun setItemState(state: MutableState<AiPhotoPromptItem>, item: AiPhotoPromptItem) {
    state.value = item
}

private fun setIntState(state: MutableIntState, value: Int) {
    // Writes through intValue, the primitive accessor of MutableIntState, so the Int is stored
    // without boxing.
    state.intValue = value
}
