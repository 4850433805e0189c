/*
 * Click handler that makes the row's phone the only number in the category-edit state, replacing
 * any earlier list.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

internal class CategoryEditSelectLog(
    private val log: CallLogEntity,
    private val categoryEditNumbers: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        categoryEditNumbers.value = listOf(log.phone)
    }
}
