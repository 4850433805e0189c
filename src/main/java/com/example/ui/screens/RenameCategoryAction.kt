/*
 * Starts renaming a category by marking it as the one being renamed and filling the input with its
 * current name.
 */
package com.example.ui.screens

internal class RenameCategoryAction(
    private val cat: String,
    private val renamingCategory: androidx.compose.runtime.MutableState<String?>,
    private val renameInput: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        renamingCategory.value = cat
        renameInput.value = cat
    }
}
