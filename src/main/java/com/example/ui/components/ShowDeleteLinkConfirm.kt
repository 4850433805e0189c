/*
 * Click handler that writes this row's idx into deletingLinkIndex through setDeletingLinkIndex.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class ShowDeleteLinkConfirm(private val idx: Int, private val deletingLinkIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        setDeletingLinkIndex(deletingLinkIndex, idx)
    }
}
