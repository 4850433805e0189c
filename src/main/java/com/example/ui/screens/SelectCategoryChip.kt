/*
 * Invoking this chip handler stores its category in the shared active-category state, which
 * observers of that state then see.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoryChip(
    private val cat: SmsCategory,
    private val activeCategory: MutableState<SmsCategory>
) : () -> Unit {
    override fun invoke() {
        activeCategory.value = cat
    }
}
