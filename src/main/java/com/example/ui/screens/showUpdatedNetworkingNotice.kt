/*
 * Ends editing by setting the edited-contact state to null, which drops the held contact, then
 * shows a notice with the updated contact's name.
 */
package com.example.ui.screens

internal fun showUpdatedNetworkingNotice(
    context: android.content.Context,
    updated: com.example.data.model.NetworkingContactEntity,
    editingNetworkingContact: androidx.compose.runtime.MutableState<com.example.data.model.NetworkingContactEntity?>,
) {
    editingNetworkingContact.value = null
    com.example.ui.components.TronConsoleNotifier
        .notify(context, "✅ Updated ${updated.name} in Network!")
}
