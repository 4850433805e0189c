/*
 * Click handler that makes its category the active one by writing it into shared state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoryTab(
    private val cat: SmsCategory,
    private val activeCategory: MutableState<SmsCategory>
) : () -> Unit {
    override fun invoke() {
        activeCategory.value = cat
    }
}
