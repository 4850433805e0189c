/*
 * Stages a file for deletion when its delete control is tapped, marking interaction and putting
 * the file into the shared pending-delete state that DeleteVaultFileAction later clears.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager

/**
 * ConfirmDeleteAction
 * 
 * Unit-style wrapper for activation blocks when presenting the confirmation deletion dialog 
 * attached with individual items.
 */
class ConfirmDeleteAction(
    private val vf: ContactDocumentVaultManager.ContactVaultFile,
    private val hasInteracted: MutableState<Boolean>,
    private val pendingDeleteFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>
) : () -> Unit {
    override fun invoke() {
        hasInteracted.value = true
        pendingDeleteFile.value = vf
    }
}
