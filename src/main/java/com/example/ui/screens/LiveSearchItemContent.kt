/*
 * Renders one nearby phone in a lazy list: it reads the phone at the given index, looks up its
 * custom name by address, and shows a NearbyPhoneCard with a rename action.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.util.NearbyPhone

class LiveSearchItemContent(
    private val items: List<NearbyPhone>,
    private val nowMillis: Long,
    private val customNames: Map<String, String>,
    private val onOpenRename: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val phone = items[index]
        val customName = customNames[phone.address]
        // The same handler object is reused across recompositions until the callback, phone or
        // names map changes.
        val onOpenRenameAction = remember(onOpenRename, phone, customNames) {
            OpenRenameAction(onOpenRename, phone, customNames)
        }
        com.example.ui.screens.NearbyPhoneCard(
            phone,
            nowMillis,
            customName,
            onOpenRenameAction
        )
    }
}
