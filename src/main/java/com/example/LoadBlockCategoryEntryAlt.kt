/*
 * Fetches the block-category rules entry for a number and stores it in Compose state.
 */
package com.example

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BlockCategoryRules

suspend fun loadBlockCategoryEntryAlt(
    phone: String,
    context: Context,
    entryState: MutableState<BlockCategoryRules.Entry?>,
    phoneState: MutableState<String?>,
) {
    entryState.value = BlockCategoryRules.entryFor(phone, context)
    // Set last, so the stored phone changes only once the entry for that number is in place.
    phoneState.value = phone
}
