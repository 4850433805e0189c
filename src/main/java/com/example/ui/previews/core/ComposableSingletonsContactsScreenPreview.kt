/*
 * Renders ContactsScreen over the sample callers with two filterCategory values: the literal ALL
 * and one of the reasons in availableReasons, with no-op click, search and add callbacks.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.ContactsScreen

@Composable
fun ContactsScreenAllTagContent() {
    val data = PreviewFixtures.sampleCallers

    ContactsScreen(
        contacts = data,
        customTags = setOf("Family", "Service", "Spam"),
        activeTag = "ALL",
        isLoading = false,
        onTagSelected = {},
        onCall = {},
        onToggleFavorite = {},
        onContactClick = {},
        onSaveContact = { _, _, _ -> },
        onBack = {},
    )
}

@Composable
fun ContactsScreenFamilyTagContent() {
    val data = PreviewFixtures.sampleCallers

    ContactsScreen(
        contacts = data,
        customTags = setOf("Family", "Service", "Spam"),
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
