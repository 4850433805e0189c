/*
 * Closes the import dialog and reports how many contacts were imported, taken from the size of the
 * selected list, so an empty selection reports 0.
 */
package com.example.ui.screens

internal fun showImportedNetworkingNotice(
    context: android.content.Context,
    selected: List<com.example.data.model.NetworkingContactEntity>,
    showImportNetworkingDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    showImportNetworkingDialog.value = false
    com.example.ui.components.TronConsoleNotifier
        .notify(context, "🤝 Imported ${selected.size} contacts to Work Network!")
}
