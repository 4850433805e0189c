/*
 * Starts renaming a tag by storing the tag and filling the input with it trimmed and its leading
 * '#' removed.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class RenameTagAction(
    private val tag: String,
    private val renamingTag: MutableState<String?>,
    private val renameInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renamingTag.value = tag
        renameInput.value = tag.trim().trimStart('#')
    }
}
