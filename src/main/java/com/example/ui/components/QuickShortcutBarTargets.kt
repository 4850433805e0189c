/*
 * Translates in both directions between screen tabs and shortcut destinations, so the bar can mark
 * the current tab's shortcut and navigate when one is chosen.
 */
package com.example.ui.components

import com.example.ui.WhoCallerTab

/**
 * The pure tab <-> place mapping the quick-shortcut bar uses to decide which
 * shortcut is *active* on the current screen.
 */
object QuickShortcutBarTargets {

    /**
     * The shortcut [tab] corresponds to, or `null` for tabs that have no shortcut.
     */
    fun placeOf(tab: WhoCallerTab): QuickShortcutTarget? = when (tab) {
        // The names differ here: the CALLS tab pairs with CALL_LOG.
        WhoCallerTab.CALLS -> QuickShortcutTarget.CALL_LOG
        WhoCallerTab.FAVORITES -> QuickShortcutTarget.FAVORITES
        WhoCallerTab.CONTACTS -> QuickShortcutTarget.CONTACTS
        WhoCallerTab.DIALER -> QuickShortcutTarget.DIALER
        else -> null
    }

    /**
     * The tab [place] navigates to.
     */
    fun tabOf(place: QuickShortcutTarget): WhoCallerTab = when (place) {
        // tabOf covers every destination and inverts placeOf, so placeOf(tabOf(x)) returns x for
        // all four.
        QuickShortcutTarget.CONTACTS -> WhoCallerTab.CONTACTS
        QuickShortcutTarget.FAVORITES -> WhoCallerTab.FAVORITES
        QuickShortcutTarget.CALL_LOG -> WhoCallerTab.CALLS
        QuickShortcutTarget.DIALER -> WhoCallerTab.DIALER
    }
}
