/*
 * Renders one contact row of a lazy list. It takes the row at the given index and, when that index
 * is near the end of the displayed unpinned contacts, raises the visible limit so the rest appear.
 * It then looks up the contact's saved favorite category and draws the row through
 * ContactBookRowContent, with the still console light provided as a composition local. The
 * settings flags (State values) and dialog targets (MutableState holders) are passed through
 * unchanged.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.components.LocalTronConsoleLight
import com.example.ui.components.TronRadianceState

/**
 * The index must lie within items, and LazyItemScope ties this call to an item slot of a lazy
 * list.
 */
@Composable
internal fun LazyItemScope.ContactsScreenRowItem(
    index: Int,
    items: List<ContactBookRow>,
    displayedUnpinnedContacts: List<*>,
    unpinnedContactsList: List<*>,
    visibleContactLimit: MutableIntState,
    favoriteCategoryMap: Map<String, String>,
    stillConsoleLight: TronRadianceState,
    favoriteCategoryColors: Map<*, *>,
    workAgreementGiven: Boolean,
    handleTogglePin: (Any?) -> Unit,
    onContactClick: (Any?) -> Unit,
    onCallClick: (Any?, String) -> Unit,
    onToggleFavorite: (Any?, String) -> Unit,
    onToggleBlock: (Any?, String) -> Unit,
    contactRowWidth: Float,
    consoleBreath: State<Float>,
    consoleScan: State<Float>,
    collapsibleIconsEnabled: State<Boolean>,
    showRatings: State<Boolean>,
    showRateReview: State<Boolean>,
    showTags: State<Boolean>,
    showLookup: State<Boolean>,
    showQuickActions: State<Boolean>,
    showCopyAction: State<Boolean>,
    showFavorites: State<Boolean>,
    showWhatsApp: State<Boolean>,
    showNotes: State<Boolean>,
    showFilesVault: State<Boolean>,
    showGoogleMeet: State<Boolean>,
    showPin: State<Boolean>,
    showFollowUp: State<Boolean>,
    isSpideyAiEnabled: State<Boolean>,
    isWorkModeHeaderEnabled: State<Boolean>,
    ringtoneOwners: MutableState<Set<String>?>,
    favoritePickerTarget: MutableState<*>,
    activeSuggestNameContact: MutableState<*>,
    activeFollowUpContact: MutableState<*>,
    activeEnquiryContact: MutableState<*>,
    editingContactTarget: MutableState<*>,
    editNameInput: MutableState<*>,
    activeNotesContact: MutableState<*>,
    lookupContact: MutableState<*>,
    activeTagContact: MutableState<*>,
    activeFilesVaultContact: MutableState<*>,
    activeDocumentScannerContact: MutableState<*>,
    pendingDeleteContact: MutableState<*>,
    ringtoneTarget: MutableState<*>,
) {
    val bookRow = items[index]
    // The row wrapper carries the contact record; the wrapper itself is also passed on to the row
    // content.
    val contact = bookRow.row
    // Near the end of the shown rows: reveal more contacts
    if (index >= displayedUnpinnedContacts.size - 5 &&
        visibleContactLimit.intValue < unpinnedContactsList.size
    ) {
        // Keyed on Unit, this effect runs once each time the item enters composition. It sets the
        // limit to the full unpinned count rather than growing it by a page. For example, with 20
        // displayed, 50 unpinned and a limit of 20, reaching index 15 sets the limit to 50.
        LaunchedEffect(Unit) {
            // Once the limit equals the list size, the enclosing condition is false on later
            // recompositions, so the effect is not composed again. If fewer than five contacts are
            // displayed, the threshold is negative and every index qualifies.
            visibleContactLimit.intValue = unpinnedContactsList.size
        }
    }
    // The lookup reruns only when the phone number or the category map changes, not on every
    // recomposition.
    val savedCategory = remember(contact.phone, favoriteCategoryMap) {
        FavoriteCategoryLogic.savedCategoryFor(contact.phone, favoriteCategoryMap)
    }
    // Everything composed inside the row reads stillConsoleLight through LocalTronConsoleLight.
    CompositionLocalProvider(LocalTronConsoleLight provides stillConsoleLight) {
        // The arguments are positional, and many share the type State<Boolean>. Swapping two of
        // them still compiles but routes a flag to the wrong parameter.
        ContactBookRowContent(
            contact,
            bookRow,
            savedCategory,
            favoriteCategoryColors,
            workAgreementGiven,
            handleTogglePin,
            onContactClick,
            onCallClick,
            onToggleFavorite,
            onToggleBlock,
            contactRowWidth,
            consoleBreath,
            consoleScan,
            collapsibleIconsEnabled,
            showRatings,
            showRateReview,
            showTags,
            showLookup,
            showQuickActions,
            showCopyAction,
            showFavorites,
            showWhatsApp,
            showNotes,
            showFilesVault,
            showGoogleMeet,
            showPin,
            showFollowUp,
            isSpideyAiEnabled,
            isWorkModeHeaderEnabled,
            ringtoneOwners,
            favoritePickerTarget,
            activeSuggestNameContact,
            activeFollowUpContact,
            activeEnquiryContact,
            editingContactTarget,
            editNameInput,
            activeNotesContact,
            lookupContact,
            activeTagContact,
            activeFilesVaultContact,
            activeDocumentScannerContact,
            pendingDeleteContact,
            ringtoneTarget,
        )
    }
}
