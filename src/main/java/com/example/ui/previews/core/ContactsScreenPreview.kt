/*
 * Renders the contacts screen inside PreviewTheme twice, once without a tag filter and once with
 * one, both fed from the shared PreviewFixtures sample callers. Every callback is an empty
 * lambda, so taps in the preview change nothing.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.ContactsScreen

// ── Contacts ────────────────────────────────────────────────────────────

/** Contacts list with no tag filter active. */
@Preview(name = "Contacts — light", group = "Contacts")
@Composable
fun ContactsScreenPreview() {
    PreviewTheme {
        ContactsScreen(
            contacts = PreviewFixtures.sampleCallers,
            customTags = setOf("Family"),
            activeTag = "All",
            isLoading = false,
            onTagSelected = {},
            onCall = {},
            onToggleFavorite = {},
            onContactClick = {},
            onSaveContact = { _, _, _ -> },
            onBack = {},
        )
    }
}

/** Contacts with the Family tag filter active. */
@Preview(name = "Contacts — Family tag active", group = "Contacts")
@Composable
fun ContactsScreenFamilyTagPreview() {
    PreviewTheme {
        ContactsScreen(
            contacts = PreviewFixtures.sampleCallers,
            customTags = setOf("Family"),
            activeTag = "Family",
            isLoading = false,
            onTagSelected = {},
            onCall = {},
            onToggleFavorite = {},
            onContactClick = {},
            onSaveContact = { _, _, _ -> },
            onBack = {},
        )
    }
}
