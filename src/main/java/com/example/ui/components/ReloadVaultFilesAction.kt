/*
 * Applies a freshly loaded vault result to the screen's shared state in one step. It replaces the
 * file list, sets the cloud copy flag and ends loading.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

/**
 * Handles updating the list of vault files, setting the cloud copy state, and clearing the loading indicator.
 */
class ReloadVaultFilesAction(
    private val list: List<ContactDocumentVaultManager.ContactVaultFile>,
    private val cloudCopyOn: Boolean,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    private val isCloudCopyOn: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) {
    /**
     * Loading is cleared last, so the file list and cloud flag already hold the new values when it
     * turns off.
     */
    operator fun invoke() {
        fileList.value = list
        isCloudCopyOn.value = cloudCopyOn
        isLoading.value = false
    }
}
