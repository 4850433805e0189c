/*
 * Renders the contacts screen inside PreviewTheme twice, once without a tag filter and once with
 * one, both fed from the shared PreviewFixtures caller map and saved contacts. Every callback is
 * an empty lambda, so taps in the preview change nothing. Favourites and custom labels are empty
 * lists, so the fixture contacts are the only data that shapes the list.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme

// ── Contacts ────────────────────────────────────────────────────────────

/** Contacts list with no tag filter active. */
@Preview(name = "Contacts — light", group = "Contacts")
@Composable
fun ContactsScreenPreview() {
    PreviewTheme {
        EpicContactsScreen(
            callerMap = PreviewFixtures.callerMap,
            savedContacts = PreviewFixtures.savedContacts,
            favoriteContacts = emptyList(),
            customLabels = emptyList(),
            onCallContact = {},
            onContactClick = {},
            onDeleteContact = {},
            onAddContact = {},
            onEditContact = {},
            onToggleFavorite = {},
        )
    }
}

/** Contacts with the Family tag filter active. */
@Preview(name = "Contacts — Family tag active", group = "Contacts")
@Composable
fun ContactsScreenFamilyTagPreview() {
    PreviewTheme {
        EpicContactsScreen(
            callerMap = PreviewFixtures.callerMap,
            savedContacts = PreviewFixtures.savedContacts,
            favoriteContacts = emptyList(),
            customLabels = emptyList(),
            selectedDynamicLabels = setOf("Family"),
            onCallContact = {},
            onContactClick = {},
            onDeleteContact = {},
            onAddContact = {},
            onEditContact = {},
            onToggleFavorite = {},
        )
    }
}
