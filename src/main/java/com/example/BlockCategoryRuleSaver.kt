package com.example

import android.content.Context
import com.example.util.BlockCategoryRules

/** Saves the block category rule entry for a blocked number. */
suspend fun saveBlockCategoryRule(blockedPhone: String, entry: BlockCategoryRules.Entry, context: Context) {
    // Stores the rule entry under the blocked number through BlockCategoryRules, and passes the
    // context along with it.
    BlockCategoryRules.set(blockedPhone, entry, context)
}
