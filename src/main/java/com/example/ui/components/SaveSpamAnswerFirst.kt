/*
 * Saves a spam-category answer as the rule for whatever number the phone input currently holds.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BlockCategoryRules

/**
 * Stores the chosen answer as the rule for the entered number.
 */
suspend fun saveSpamAnswerFirst(
    phoneInput: MutableState<String>,
    answer: BlockCategoryRules.Entry,
    context: Context,
) {
    // The input is read when this runs, so any edit made before then changes which number gets the
    // rule.
    BlockCategoryRules.set(phoneInput.value, answer, context)
}
