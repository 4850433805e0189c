/*
 * Renders one contact row as a composable function object: it reads the shared display-flag
 * states, builds the row's callbacks and hands everything to ContactCardItem. Most callbacks only
 * write a phone/name pair, triple or entity into one of the shared MutableState holders, so a
 * click records which contact an action targets rather than doing the action here. Reading each
 * State's value at the start of invoke makes this composition recompose when any flag changes.
 * Callbacks are wrapped in remember so their identities stay stable across recompositions, and are
 * keyed on contact where they capture it.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.example.data.model.CallerEntity
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.components.FavoritePickerTarget
import com.example.util.ContactPhoneKeys

// content for contact card row

internal class ContactCardContent(
    private val contact: CallerEntity,
    private val entry: ContactBookRow,
    private val categoryName: String,
    private val favoriteCategoryColors: Map<String, String>,
    private val workAgreementGiven: Boolean,
    private val handleTogglePin: (CallerEntity) -> Unit,
    private val onContactClick: (CallerEntity) -> Unit,
    private val onCallClick: (String, String) -> Unit,
    private val onToggleFavorite: (String, Boolean) -> Unit,
    private val onToggleBlock: (String, Boolean) -> Unit,
    private val contactRowWidth: Dp,
    private val consoleBreath: androidx.compose.runtime.State<Float>,
    private val consoleScan: androidx.compose.runtime.State<Float>,
    private val collapsibleIconsEnabledState: androidx.compose.runtime.State<Boolean>,
    private val showRatingsState: androidx.compose.runtime.State<Boolean>,
    private val showRateReviewState: androidx.compose.runtime.State<Boolean>,
    private val showTagsState: androidx.compose.runtime.State<Boolean>,
    private val showLookupState: androidx.compose.runtime.State<Boolean>,
    private val showQuickActionsState: androidx.compose.runtime.State<Boolean>,
    private val showCopyActionState: androidx.compose.runtime.State<Boolean>,
    private val showFavoritesState: androidx.compose.runtime.State<Boolean>,
    private val showWhatsAppState: androidx.compose.runtime.State<Boolean>,
    private val showNotesState: androidx.compose.runtime.State<Boolean>,
    private val showFilesVaultState: androidx.compose.runtime.State<Boolean>,
    private val showGoogleMeetState: androidx.compose.runtime.State<Boolean>,
    private val showPinState: androidx.compose.runtime.State<Boolean>,
    private val showFollowUpState: androidx.compose.runtime.State<Boolean>,
    private val isSpideyAiEnabledState: androidx.compose.runtime.State<Boolean>,
    private val isWorkModeHeaderEnabledState: androidx.compose.runtime.State<Boolean>,
    private val ringtoneOwnersState: MutableState<Set<String>>,
    private val favoritePickerTargetState: MutableState<FavoritePickerTarget?>,
    private val activeSuggestNameContactState: MutableState<Pair<String, String>?>,
    private val activeFollowUpContactState: MutableState<Pair<String, String>?>,
    private val activeEnquiryContactState: MutableState<Pair<String, String>?>,
    private val editingContactTargetState: MutableState<CallerEntity?>,
    private val editNameInputState: MutableState<String>,
    private val activeNotesContactState: MutableState<Triple<String, String, String>?>,
    private val lookupContactState: MutableState<Pair<String, String>?>,
    private val activeTagContactState: MutableState<Triple<String, String, String>?>,
    private val activeFilesVaultContactState: MutableState<Pair<String, String>?>,
    private val activeDocumentScannerContactState: MutableState<Pair<String, String>?>,
    private val pendingDeleteContactState: MutableState<CallerEntity?>,
    private val ringtoneTargetState: MutableState<Pair<String, String>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val collapsibleIconsEnabled = collapsibleIconsEnabledState.value
        // Both settings must be on: ratings on with rate-review off gives false, and the rating
        // section is hidden.
        val showRatingsAndReview =
            showRatingsState.value && showRateReviewState.value
        val showTags = showTagsState.value
        val showLookup = showLookupState.value
        val showQuickActions = showQuickActionsState.value
        val showCopyAction = showCopyActionState.value
        val showFavorites = showFavoritesState.value
        val showWhatsApp = showWhatsAppState.value
        val showNotes = showNotesState.value
        val showFilesVault = showFilesVaultState.value
        val showGoogleMeet = showGoogleMeetState.value
        val showPin = showPinState.value
        val showFollowUp = showFollowUpState.value
        val isSpideyAiEnabled = isSpideyAiEnabledState.value
        val isWorkModeHeaderEnabled = isWorkModeHeaderEnabledState.value
        val ringtoneOwners = ringtoneOwnersState.value
        // The phone goes through ContactPhoneKeys.canonicalKey before the lookup, so the owner set
        // is matched on canonical keys, not on the raw phone string.
        val isRingtoneOwner = ringtoneOwners.contains(ContactPhoneKeys.canonicalKey(contact.phone))
        val extraNumberCount = entry.extraNumberCount
        // A blank or whitespace-only category gives null, so the row shows no tag label.
        val categoryLabel: String? = categoryName.takeIf { it.isNotBlank() }
        // Resolved again only when the category name or the colour map changes; otherwise the
        // cached colour is reused on recomposition.
        val categoryColor: String = remember(categoryName, favoriteCategoryColors) {
            FavoriteCategoryLogic.resolveCategoryColor(
                categoryName = categoryName,
                categoryColors = favoriteCategoryColors,
            )
        }
        // Keyed on contact as well as the handler, so a row reused for another contact gets a new
        // lambda and never pins the previous contact.
        val onTogglePin: () -> Unit = remember(handleTogglePin, contact) {
            { handleTogglePin(contact) }
        }
        // Keyed on contact because the picker target below captures contact.name.
        val onFavoriteClick: (String, Boolean) -> Unit = remember(onToggleFavorite, contact) {
            { phone: String, isFavorite: Boolean ->
                // Removing a favorite is immediate; adding one opens the category picker
                if (isFavorite) {
                    // isFavorite is the current state, so passing false un-favorites the number at
                    // once without asking for a category.
                    onToggleFavorite(phone, false)
                } else {
                    // This lambda never calls onToggleFavorite with true; adding only records the
                    // phone and contact name as the picker target.
                    favoritePickerTargetState.value = FavoritePickerTarget(phone, contact.name)
                }
            }
        }
        // Phone and name come from the call's arguments, not from contact, so this lambda needs no
        // remember key.
        val onSuggestNameClick: (String, String) -> Unit = remember {
            { phone: String, name: String -> activeSuggestNameContactState.value = Pair(phone, name) }
        }
        val onFollowUpClick: (String, String) -> Unit = remember {
            { phone: String, name: String -> activeFollowUpContactState.value = Pair(phone, name) }
        }
        val onEnquiryClick: (String, String) -> Unit = remember {
            { phone: String, name: String -> activeEnquiryContactState.value = Pair(phone, name) }
        }
        // Sets the edit target first and then the input, so the target and its pre-filled text are
        // written together in the same click.
        val onEditClick: (CallerEntity) -> Unit = remember {
            { target: CallerEntity ->
                editingContactTargetState.value = target
                // Seeds the input with the current name, so the editor opens showing the existing
                // name instead of leftover text.
                editNameInputState.value = target.name
            }
        }
        // The triple is ordered phone, name, notes; whatever reads activeNotesContactState must
        // use the same order.
        val onOpenNotes: (String, String, String) -> Unit = remember {
            { phone: String, name: String, notes: String ->
                activeNotesContactState.value = Triple(phone, name, notes)
            }
        }
        val onLookupClick: () -> Unit = remember(contact) {
            // The callable object captures this contact, and the contact key replaces it when the
            // row shows another contact.
            LookupContactSetter(contact, lookupContactState)
        }
        val onTagClick: () -> Unit = remember(contact) {
            { activeTagContactState.value = Triple(contact.phone, contact.name, contact.tag.orEmpty()) }
        }
        val onOpenFilesVault: (String, String) -> Unit = remember {
            { phone: String, name: String -> activeFilesVaultContactState.value = Pair(phone, name) }
        }
        val onOpenDocumentScanner: (String, String) -> Unit = remember {
            { phone: String, name: String -> activeDocumentScannerContactState.value = Pair(phone, name) }
        }
        // Only records the pending contact; this callback never deletes anything itself.
        val onDeleteContact: (CallerEntity) -> Unit = remember {
            { target: CallerEntity -> pendingDeleteContactState.value = target }
        }
        // Stores phone and name from the passed entity rather than from contact, so the target is
        // whichever entity ContactCardItem passes in.
        val onChooseRingtone: (CallerEntity) -> Unit = remember {
            { target: CallerEntity -> ringtoneTargetState.value = Pair(target.phone, target.name) }
        }
        // isSelectionMode is always false here. breathGlow and scanSweep receive the State objects
        // themselves, so their values are read inside ContactCardItem, and their changes do not
        // recompose this function.
        ContactCardItem(
            contact = contact,
            isSelectionMode = false,
            collapsibleIconsEnabled = collapsibleIconsEnabled,
            showRatingsAndReview = showRatingsAndReview,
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
            workAgreementGiven = workAgreementGiven,
            onTogglePin = onTogglePin,
            onContactClick = onContactClick,
            onCallClick = onCallClick,
            onFavoriteClick = onFavoriteClick,
            onSuggestNameClick = onSuggestNameClick,
            onToggleBlock = onToggleBlock,
            onFollowUpClick = onFollowUpClick,
            onEnquiryClick = onEnquiryClick,
            onEditClick = onEditClick,
            onOpenNotes = onOpenNotes,
            onLookupClick = onLookupClick,
            onTagClick = onTagClick,
            onOpenFilesVault = onOpenFilesVault,
            onOpenDocumentScanner = onOpenDocumentScanner,
            onDeleteContact = onDeleteContact,
            onChooseRingtone = onChooseRingtone,
            hasCustomRingtone = isRingtoneOwner,
            tag = categoryLabel,
            tagColor = categoryColor,
            availableWidth = contactRowWidth,
            extraNumberCount = extraNumberCount,
            breathGlow = consoleBreath,
            scanSweep = consoleScan,
        )
    }
}
