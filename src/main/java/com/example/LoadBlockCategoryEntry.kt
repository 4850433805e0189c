/*
 * Looks up a phone number's block-category entry and publishes it with that number.
 */
package com.example

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BlockCategoryRules

suspend fun loadBlockCategoryEntry(
    phone: String,
    context: Context,
    entryState: MutableState<BlockCategoryRules.Entry?>,
    phoneState: MutableState<String?>,
) {
    entryState.value = BlockCategoryRules.entryFor(phone, context)
    // The phone is stored after the lookup, so phoneState tags which number the entry belongs to.
    phoneState.value = phone
}
