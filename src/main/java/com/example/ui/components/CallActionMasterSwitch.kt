/*
 * Two switches, each pairing a preference key with the title and subtitle shown beside it.
 */
package com.example.ui.components

enum class CallActionMasterSwitch(val prefKey: String, val title: String, val subtitle: String) {
    DRAWER_SHORTCUT("callActionDrawerEnabled", "Quick Drawer Shortcut Button", "Shows the sliding tune button in Calls & Contacts screen"),
    COLLAPSIBLE_ICONS("collapsibleActionIconsEnabled", "Collapsible Icons Button", "Cards carry a button that folds the action icons away")
}
