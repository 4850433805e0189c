/*
 * Lists the four shortcut destinations. Their order here does not set the display order.
 */
package com.example.ui.components

/**
 * A destination the quick-shortcut bar can navigate to. Each one maps onto a
 * [com.example.ui.WhoCallerTab].
 */
enum class QuickShortcutTarget {
    CONTACTS,
    FAVORITES,
    CALL_LOG,
    DIALER,
}
