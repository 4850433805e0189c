/*
 * Looks up the vault files stored for a caller, keyed only by the phone value held on its entity.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.model.CallerEntity
import com.example.util.ContactDocumentVaultManager

private suspend fun loadContactFiles(
    context: Context,
    caller: CallerEntity
): List<ContactDocumentVaultManager.ContactVaultFile> {
    return ContactDocumentVaultManager.getFilesForContact(context, caller.phone)
}
