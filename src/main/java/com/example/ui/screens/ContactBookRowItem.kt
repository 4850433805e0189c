/*
 * Renders one contact book row per index for a lazy list. It holds the row list, the callbacks,
 * the display toggles and the dialog targets once, and reuses them for every row. For each index
 * it looks up the row, caches the contact's saved favourite category, and draws ContactRowContent
 * under a fixed console light. The State and MutableState holders are forwarded without being read
 * here, so the row content observes them itself. When the row writes a target such as
 * pendingDeleteContact, every other holder of that same MutableState sees the change.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.data.model.CallerEntity
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.components.LocalTronConsoleLight
import com.example.ui.components.TronRadianceState

/**
 * The constructor takes three kinds of field. Plain values such as items, the two maps,
 * stillConsoleLight, workAgreementGiven and contactRowWidth are fixed for the life of an instance,
 * so changing any of them needs a new instance. State values such as consoleBreath, consoleScan
 * and the show toggles reach the row without rebuilding this object. MutableState holders are the
 * shared slots the row sets to open dialogs or edits.
 */
class ContactBookRowItem(
    private val items: List<ContactBookRow>,
    private val favoriteCategoryMap: Map<String, String?>,
    private val stillConsoleLight: TronRadianceState,
    private val favoriteCategoryColors: Map<String, Color>,
    private val workAgreementGiven: Boolean,
    private val handleTogglePin: (CallerEntity) -> Unit,
    private val onContactClick: (CallerEntity) -> Unit,
    private val onCallClick: (CallerEntity, Boolean) -> Unit,
    private val onToggleFavorite: (CallerEntity, Boolean) -> Unit,
    private val onToggleBlock: (CallerEntity, Boolean) -> Unit,
    private val contactRowWidth: Float,
    private val consoleBreath: State<Float>,
    private val consoleScan: State<Float>,
    private val collapsibleIconsEnabled: State<Boolean>,
    private val showRatings: State<Boolean>,
    private val showRateReview: State<Boolean>,
    private val showTags: State<Boolean>,
    private val showLookup: State<Boolean>,
    private val showQuickActions: State<Boolean>,
    private val showCopyAction: State<Boolean>,
    private val showFavorites: State<Boolean>,
    private val showWhatsApp: State<Boolean>,
    private val showNotes: State<Boolean>,
    private val showFilesVault: State<Boolean>,
    private val showGoogleMeet: State<Boolean>,
    private val showPin: State<Boolean>,
    private val showFollowUp: State<Boolean>,
    private val isSpideyAiEnabled: State<Boolean>,
    private val isWorkModeHeaderEnabled: State<Boolean?>,
    private val ringtoneOwners: MutableState<Set<String>>,
    private val favoritePickerTarget: MutableState<CallerEntity?>,
    private val activeSuggestNameContact: MutableState<CallerEntity?>,
    private val activeFollowUpContact: MutableState<CallerEntity?>,
    private val activeEnquiryContact: MutableState<CallerEntity?>,
    private val editingContactTarget: MutableState<CallerEntity?>,
    private val editNameInput: MutableState<String>,
    private val activeNotesContact: MutableState<CallerEntity?>,
    private val lookupContact: MutableState<CallerEntity?>,
    private val activeTagContact: MutableState<CallerEntity?>,
    private val activeFilesVaultContact: MutableState<CallerEntity?>,
    private val activeDocumentScannerContact: MutableState<CallerEntity?>,
    private val pendingDeleteContact: MutableState<CallerEntity?>,
    private val ringtoneTarget: MutableState<CallerEntity?>,
) {
    // index must lie in 0 until items.size. The item count given to the lazy list therefore has to
    // match this items list.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // The row's contact comes from item.row, and the whole item is passed on as well.
            val contact = item.row
            val phone = contact.phone
            val favoriteCategoryMap = favoriteCategoryMap
            // The result is cached per row and recomputed only when the phone or the map instance
            // changes. A recomposition caused by a State toggle reuses the cached category.
            // Because the map is a fixed field, a new category map needs a new ContactBookRowItem.
            val savedCategory = remember(phone, favoriteCategoryMap) {
                // This reads contact.phone, the same value as the phone key, so the cached result
                // always matches its key.
                FavoriteCategoryLogic.savedCategoryFor(contact.phone, favoriteCategoryMap)
            }
            // Only ContactRowContent and its descendants see stillConsoleLight as
            // LocalTronConsoleLight, overriding any outer value for this row alone.
            CompositionLocalProvider(LocalTronConsoleLight provides stillConsoleLight) {
                // Every value is passed under its own name except two renamed ones,
                // favoriteCategoryColors as categoryColors and handleTogglePin as onTogglePin. The
                // derived savedCategory is added to them.
                ContactRowContent(
                    contact = contact,
                    item = item,
                    savedCategory = savedCategory,
                    categoryColors = favoriteCategoryColors,
                    workAgreementGiven = workAgreementGiven,
                    onTogglePin = handleTogglePin,
                    onContactClick = onContactClick,
                    onCallClick = onCallClick,
                    onToggleFavorite = onToggleFavorite,
                    onToggleBlock = onToggleBlock,
                    contactRowWidth = contactRowWidth,
                    consoleBreath = consoleBreath,
                    consoleScan = consoleScan,
                    collapsibleIconsEnabled = collapsibleIconsEnabled,
                    showRatings = showRatings,
                    showRateReview = showRateReview,
                    showTags = showTags,
                    showLookup = showLookup,
                    showQuickActions = showQuickActions,
                    showCopyAction = showCopyAction,
                    showFavorites = showFavorites,
                    showWhatsApp = showWhatsApp,
                    showNotes = showNotes,
                    showFilesVault = showFilesVault,
                    showGoogleMeet = showGoogleMeet,
                    showPin = showPin,
                    showFollowUp = showFollowUp,
                    isSpideyAiEnabled = isSpideyAiEnabled,
                    isWorkModeHeaderEnabled = isWorkModeHeaderEnabled,
                    ringtoneOwners = ringtoneOwners,
                    favoritePickerTarget = favoritePickerTarget,
                    activeSuggestNameContact = activeSuggestNameContact,
                    activeFollowUpContact = activeFollowUpContact,
                    activeEnquiryContact = activeEnquiryContact,
                    editingContactTarget = editingContactTarget,
                    editNameInput = editNameInput,
                    activeNotesContact = activeNotesContact,
                    lookupContact = lookupContact,
                    activeTagContact = activeTagContact,
                    activeFilesVaultContact = activeFilesVaultContact,
                    activeDocumentScannerContact = activeDocumentScannerContact,
                    pendingDeleteContact = pendingDeleteContact,
                    ringtoneTarget = ringtoneTarget,
                )
            }
        }

}
