/*
 * Renders the entry at a given index as a SignedInCard, with no click handling and no shared
 * state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.SignInAttemptEntity

private class SignedInItem(
    private val items: List<SignInAttemptEntity>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        SignedInCard(items[index])
    }
}
