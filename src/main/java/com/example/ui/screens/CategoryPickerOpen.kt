/*
 * On click, stores this caller as the category picker target, replacing any previous target in
 * that shared state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private class CategoryPickerOpen(
    private val caller: CallerEntity,
    private val categoryPickerTarget: MutableState<CallerEntity?>
) : () -> Unit {
    override fun invoke() {
        categoryPickerTarget.value = caller
    }
}
