/*
 * Renders the list entry at a given index as a FailedTryCard whose click stores that entity in the
 * shared openAttempt state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.SignInAttemptEntity

private class FailedAttemptItem(
    private val items: List<SignInAttemptEntity>,
    private val openAttempt: MutableState<SignInAttemptEntity?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items[index]
        // Remembered per entity, so recomposition reuses one click lambda until the item at this
        // index changes.
        val onClick = remember(entity) { { openAttempt.value = entity } }
        FailedTryCard(entity, onClick)
    }
}
