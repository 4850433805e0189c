/*
 * Applies one block category entry to every listed number in list order; an empty list changes
 * nothing.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.BlockCategoryRules

private class SetBlockCategoryAction(
    private val numbers: List<String>,
    private val entry: BlockCategoryRules.Entry,
    private val context: Context
) {
    suspend operator fun invoke() {
        numbers.forEach { BlockCategoryRules.set(it, entry, context) }
    }
}
