/*
 * Turns a contact-book backup result into a user notice. Success shows a standard notice, and any
 * failure shows a critical one. Only isSuccess is checked, so the failure's exception is never
 * shown.
 */
package com.example

internal fun reportContactBookBackup(res: Result<Unit>, context: android.content.Context) {
    if (res.isSuccess) {
        com.example.ui.components.TronConsoleNotifier.notify(
            context,
            "✅ Your contact book is safely backed up to your account.",
            importance = com.example.ui.components.PopupImportance.STANDARD
        )
    } else {
        com.example.ui.components.TronConsoleNotifier.notify(
            context,
            "We couldn't back up your contact book just now. Your contacts are still safe on this phone.",
            importance = com.example.ui.components.PopupImportance.CRITICAL
        )
    }
}
