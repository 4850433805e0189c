/*
 * Updates shared Compose state naming the category chosen for coloring; picking a different
 * category replaces the earlier choice.
 */
package com.example.ui.screens

internal class SelectColorCategoryAction(
    private val cat: String,
    private val selectedColorCategory: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Toggle the selection: tapping the selected category again clears it
        selectedColorCategory.value =
            if (selectedColorCategory.value == cat) null else cat
    }
}
