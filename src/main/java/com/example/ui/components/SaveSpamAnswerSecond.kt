/*
 * Records the chosen spam-category answer as the rule for the number in the phone input field.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BlockCategoryRules

/**
 * Stores the chosen answer as the rule for the entered number.
 */
suspend fun saveSpamAnswerSecond(
    phoneInput: MutableState<String>,
    answer: BlockCategoryRules.Entry,
    context: Context,
) {
    // The field's value is taken at call time, not at the moment the answer was picked.
    BlockCategoryRules.set(phoneInput.value, answer, context)
}
