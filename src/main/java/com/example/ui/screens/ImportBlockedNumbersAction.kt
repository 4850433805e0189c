/*
 * Sets one block category entry on each number, then turns pasted text into phones, reports the
 * text, blocks each parsed phone and reloads the shared block-list state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.BlockCategoryRules
import com.example.util.SystemBlockList

internal class ImportBlockedNumbersAction(
    private val numbers: List<String>,
    private val entry: BlockCategoryRules.Entry,
    private val onBulkImport: (String) -> Unit,
    private val text: String,
    private val context: Context,
    private val phoneBlockListState: MutableState<SystemBlockList.PhoneBlockList?>
) {
    suspend operator fun invoke() {
        numbers.forEach { BlockCategoryRules.set(it, entry, context) }
        // Blank text stops here, after the categories are set, so the callback, blocking and
        // reload are all skipped; text of only spaces leaves the state untouched.
        if (text.isBlank()) return
        onBulkImport(text)
        parsePhoneList(text).forEach { SystemBlockList.add(context, it) }
        phoneBlockListState.value = SystemBlockList.phoneBlockList(context)
    }
}
