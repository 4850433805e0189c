/*
 * Upserts all selected networking contacts in one DAO call. Then, on the main thread, it closes
 * the import dialog and shows the imported count.
 */
package com.example.ui.screens

import kotlinx.coroutines.withContext

internal suspend fun importNetworkingContacts(
    db: com.example.data.db.WhoCallerDatabase,
    selected: List<com.example.data.model.NetworkingContactEntity>,
    context: android.content.Context,
    showImportNetworkingDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    db.networkingDao().upsertNetworkingContacts(selected)
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        showImportedNetworkingNotice(context, selected, showImportNetworkingDialog)
    }
}
