/*
 * Click handler that resets deletingLinkIndex to null through setDeletingLinkIndex.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class HideDeleteLinkConfirm(private val deletingLinkIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        setDeletingLinkIndex(deletingLinkIndex, null)
    }
}
