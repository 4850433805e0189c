/*
 * Closes the add-networking dialog by setting its flag to false, then shows a notice naming the
 * contact.
 */
package com.example.ui.screens

internal fun showNetworkingAddedNotice(
    context: android.content.Context,
    name: String,
    showAddNetworkingDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    showAddNetworkingDialog.value = false
    com.example.ui.components.TronConsoleNotifier
        .notify(context, "🤝 Added $name to Work Network!")
}
