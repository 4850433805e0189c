/*
 * Binds one prompt item to a selection callback as a no-argument handler.
 */
package com.example.ui.screens

internal class PromptItemSelectAction(
    private val onPromptSelected: (AiPhotoPromptItem) -> Unit,
    private val item: AiPhotoPromptItem
) : () -> Unit {
    override fun invoke() {
        onPromptSelected(item)
    }
}
