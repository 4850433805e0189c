/*
 * Renders one contact from a fixed list as a card, given a lazy-list item index. The fourth card
 * callback only stores the contact in the shared pendingArchive state, so whatever observes that
 * state decides what follows.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryContact

/** One row of the shared family directory list. */
class FamilySharedDirectoryItem(
    private val items: List<FamilyDirectoryContact>,
    private val isTron: Boolean,
    private val context: Context,
    private val pendingArchive: MutableState<FamilyDirectoryContact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val contact = items[index]
        FamilyDirectoryContactCard(
            contact = contact,
            isTron = isTron,
            { ContactAction1(context, contact) },
            { ContactAction2(context, contact) },
            { ContactAction3(context, contact) },
            // Marks the contact as pending archive
            { pendingArchive.value = contact },
        )
    }
}
