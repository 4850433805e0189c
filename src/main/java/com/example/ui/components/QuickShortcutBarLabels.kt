/*
 * Supplies the caption and icon for each shortcut destination, plus the search action's icon and
 * spoken description. Both lookups use an exhaustive when over QuickShortcutTarget, so a new
 * destination fails to compile until it has a caption and icon here.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** visual identity of each place a shortcut can lead. */
object QuickShortcutBarLabels {

    /**
     * The display sequence is written out by hand. A new enum entry stays out of this list until
     * it is added, even though label and icon force it to be handled.
     */
    val order: List<QuickShortcutTarget> = listOf(
        QuickShortcutTarget.CONTACTS,
        QuickShortcutTarget.FAVORITES,
        QuickShortcutTarget.CALL_LOG,
        QuickShortcutTarget.DIALER,
    )

    /** The short caption for each place. */
    fun label(target: QuickShortcutTarget): String = when (target) {
        QuickShortcutTarget.CONTACTS -> "Contacts"
        // British spelling, as it appears on screen.
        QuickShortcutTarget.FAVORITES -> "Favourites"
        QuickShortcutTarget.CALL_LOG -> "Call log"
        QuickShortcutTarget.DIALER -> "Dialer"
    }

    /** The distinct icon for each place. */
    fun icon(target: QuickShortcutTarget): ImageVector = when (target) {
        QuickShortcutTarget.CONTACTS -> Icons.Default.Contacts
        QuickShortcutTarget.FAVORITES -> Icons.Default.Star
        // Call log uses the generic call icon, and the dialer uses the keypad icon, so the two
        // look different.
        QuickShortcutTarget.CALL_LOG -> Icons.Default.Call
        QuickShortcutTarget.DIALER -> Icons.Default.Dialpad
    }

    /** The icon for the search action. */
    fun searchIcon(): ImageVector = Icons.Default.Search

    /** Accessibility description for the search action. */
    const val SEARCH_DESCRIPTION: String = "Search contacts"
}
