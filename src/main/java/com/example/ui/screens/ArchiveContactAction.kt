/*
 * A no-argument callback that only records its contact in the shared pendingArchive state;
 * invoking it never archives anything itself.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryContact

/** Marks this contact as pending archive. */
private class ArchiveContactAction(
    private val contact: FamilyDirectoryContact,
    private val pendingArchive: MutableState<FamilyDirectoryContact?>
) : () -> Unit {
    override fun invoke() {
        pendingArchive.value = contact
    }
}
