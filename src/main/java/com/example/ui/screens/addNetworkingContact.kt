/*
 * Builds a networking contact from form fields with its phone normalized, and upserts it through
 * the networking DAO. It then switches to the main thread to close the dialog and show a notice.
 */
package com.example.ui.screens

import kotlinx.coroutines.withContext

internal suspend fun addNetworkingContact(
    phone: String,
    name: String,
    company: String,
    category: String,
    serviceOrProduct: String,
    notes: String,
    db: com.example.data.db.WhoCallerDatabase,
    context: android.content.Context,
    showAddNetworkingDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The stored number uses the same normalized form that other lookups in this package compare
    // against.
    val normPhone = com.example.util.PhoneNumberNormalizer.normalize(phone)
    val newNet =
        com.example.data.model.NetworkingContactEntity(
            phone = normPhone,
            name = name,
            company = company,
            category = category,
            serviceOrProduct = serviceOrProduct,
            notes = notes,
        )
    db.networkingDao().upsertNetworkingContact(newNet)
    // Switching to Main writes the Compose dialog state on the main thread, only after the
    // database write has returned.
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        showNetworkingAddedNotice(context, name, showAddNetworkingDialog)
    }
}
