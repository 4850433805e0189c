/*
 * Writes an edited networking contact to the database, then shows the saved notice on the main
 * thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.NetworkingContactEntity

internal suspend fun updateNetworkingContact(db: WhoCallerDatabase, updated: NetworkingContactEntity, context: Context, editingNetworkingContact: androidx.compose.runtime.MutableState<NetworkingContactEntity?>) {
    db.networkingDao().update(updated)
    // There is no catch, so a failed update reaches the caller and the notice is never shown.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        showUpdatedNetworkingNotice(context, updated, editingNetworkingContact)
    }
}
