/*
 * Holds the fixed contact list that the sample directory client returns, and renders
 * FamilySharedDirectoryScreen against that client, so both the list and the add and archive
 * actions get canned results.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.data.api.FamilyDirectoryContact
import com.example.data.model.ContactKeyRules
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.FamilySharedDirectoryScreen

/**
 * Each contactKey comes from ContactKeyRules.canonicalKey applied to the same string as phone, so
 * the key and the number always agree. Internal visibility lets SampleFamilyDirectoryClient return
 * this list. Two entries can be archived and one cannot, so both states appear.
 */
internal val sampleContacts = listOf(
    FamilyDirectoryContact(
        contactKey = ContactKeyRules.canonicalKey("+919845000002"),
        displayName = "Aarav Sharma",
        phone = "+919845000002",
        addedByName = "Geetha Sharma",
        addedAtMillis = 1760928000000L,
        canArchive = true,
    ),
    FamilyDirectoryContact(
        contactKey = ContactKeyRules.canonicalKey("+919845000003"),
        displayName = "Ilaan Sharma",
        phone = "+919845000003",
        addedByName = "Geetha Sharma",
        addedAtMillis = 1762483200000L,
        canArchive = true,
    ),
    FamilyDirectoryContact(
        contactKey = ContactKeyRules.canonicalKey("+919812345678"),
        displayName = "Sunrise Hospital",
        phone = "+919812345678",
        addedByName = "Aarav Sharma",
        addedAtMillis = 1763260800000L,
        canArchive = false,
    ),
)

@Composable
fun FamilySharedDirectoryScreenPreview() {
    PreviewTheme {
        // The screen reads and edits through SampleFamilyDirectoryClient, so every call returns a
        // fixed result.
        FamilySharedDirectoryScreen(
            client = SampleFamilyDirectoryClient,
            onBack = {},
        )
    }
}
