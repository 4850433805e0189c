/*
 * Adapts one contact row for the card composable. It holds the contact, its list row, the category
 * name and many shared observable flags and dialog-target holders. When invoked, it reads the
 * flags, resolves the category color and renders ContactCardItem. Most card callbacks do not act
 * themselves: they write the tapped contact's details into a shared MutableState, and whatever
 * observes that holder opens the matching sheet or dialog. Only the pin, click, call, block and
 * favorite-removal paths reach the handlers passed in.
 */
package com.example.ui.screens

import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.example.data.model.CallerEntity
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.components.FavoritePickerTarget
import com.example.util.ContactPhoneKeys

/**
 * Flags arrive as State holders rather than plain values, so reading them inside invoke ties the
 * card's recomposition to changes in each flag.
 */
internal class ContactCardLambda(
    private val contact: CallerEntity,
    private val entry: ContactBookRow,
    private val categoryName: String,
    private val favoriteCategoryColors: Map<String, String>,
    private val workAgreementGiven: Boolean,
    private val handleTogglePin: (CallerEntity) -> Unit,
    private val onContactClick: (CallerEntity) -> Unit,
    private val onCallClick: (String, String?) -> Unit,
    private val onToggleFavorite: (String, Boolean) -> Unit,
    private val onToggleBlock: (String, Boolean) -> Unit,
    private val contactRowWidth: Dp,
    private val consoleBreath: androidx.compose.runtime.State<Float>,
    private val consoleScan: androidx.compose.runtime.State<Float>,
    private val collapsibleIconsEnabled: androidx.compose.runtime.State<Boolean>,
    private val showRatings: androidx.compose.runtime.State<Boolean>,
    private val showRateReview: androidx.compose.runtime.State<Boolean>,
    private val showTags: androidx.compose.runtime.State<Boolean>,
    private val showLookup: androidx.compose.runtime.State<Boolean>,
    private val showQuickActions: androidx.compose.runtime.State<Boolean>,
    private val showCopyAction: androidx.compose.runtime.State<Boolean>,
    private val showFavorites: androidx.compose.runtime.State<Boolean>,
    private val showWhatsApp: androidx.compose.runtime.State<Boolean>,
    private val showNotes: androidx.compose.runtime.State<Boolean>,
    private val showFilesVault: androidx.compose.runtime.State<Boolean>,
    private val showGoogleMeet: androidx.compose.runtime.State<Boolean>,
    private val showPin: androidx.compose.runtime.State<Boolean>,
    private val showFollowUp: androidx.compose.runtime.State<Boolean>,
    private val isSpideyAiEnabled: androidx.compose.runtime.State<Boolean>,
    private val isWorkModeHeaderEnabled: androidx.compose.runtime.State<Boolean>,
    private val ringtoneOwners: androidx.compose.runtime.MutableState<Set<String>>,
    private val favoritePickerTarget: androidx.compose.runtime.MutableState<FavoritePickerTarget?>,
    private val activeSuggestNameContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val activeFollowUpContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val activeEnquiryContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val editingContactTarget: androidx.compose.runtime.MutableState<CallerEntity?>,
    private val editNameInput: androidx.compose.runtime.MutableState<String>,
    private val activeNotesContact: androidx.compose.runtime.MutableState<Triple<String, String, String>?>,
    private val lookupContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val activeTagContact: androidx.compose.runtime.MutableState<Triple<String, String, String>?>,
    private val activeFilesVaultContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val activeDocumentScannerContact: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val pendingDeleteContact: androidx.compose.runtime.MutableState<CallerEntity?>,
    private val ringtoneTarget: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) {
    // As an operator, invoke lets an instance be called like a composable lambda, for example
    // ContactCardLambda(...)().
    @androidx.compose.runtime.Composable operator fun invoke() {
            val collapsibleIcons = collapsibleIconsEnabled.value
            // Ratings show only when both flags are on; showRatings true with showRateReview false
            // hides them.
            val ratingsEnabled = showRatings.value && showRateReview.value
            val tagEnabled = showTags.value
            val lookupEnabled = showLookup.value
            val quickActionsEnabled = showQuickActions.value
            val copyActionEnabled = showCopyAction.value
            val favoritesActionEnabled = showFavorites.value
            val whatsAppActionEnabled = showWhatsApp.value
            val notesEnabled = showNotes.value
            val filesVaultEnabled = showFilesVault.value
            val googleMeetEnabled = showGoogleMeet.value
            val pinEnabled = showPin.value
            val followUpEnabled = showFollowUp.value
            val spideyAiEnabled = isSpideyAiEnabled.value
            val isWorkMode = isWorkModeHeaderEnabled.value
            // The phone is reduced to its canonical key before the lookup, so a match needs the
            // set to hold canonical keys, not raw numbers in whatever format they were typed.
            val isRingtoneOwner = ContactPhoneKeys.canonicalKey(contact.phone) in ringtoneOwners.value
            val extraNumbers = entry.extraNumberCount
            val callerCategoryName = categoryName
            // isBlank also treats whitespace-only names such as "  " as blank.
            val favoriteCategoryName = if (callerCategoryName.isBlank()) null else callerCategoryName
            // The color is resolved again only when the category name or the color map changes;
            // otherwise the remembered result is reused across recompositions.
            val resolvedCategoryColor = remember(categoryName, favoriteCategoryColors) {
                FavoriteCategoryLogic.resolveCategoryColor(categoryName, favoriteCategoryColors)
            }
            // The unnamed true sits in the card's second parameter position, which Kotlin allows
            // among named arguments only because it is in its own slot.
            ContactCardItem(
                contact = contact,
                true,
                collapsibleIcons = collapsibleIcons,
                showRatings = ratingsEnabled,
                showTags = tagEnabled,
                showLookup = lookupEnabled,
                showQuickActions = quickActionsEnabled,
                showCopyAction = copyActionEnabled,
                showFavoritesAction = favoritesActionEnabled,
                showWhatsAppAction = whatsAppActionEnabled,
                showNotes = notesEnabled,
                showFilesVault = filesVaultEnabled,
                showGoogleMeet = googleMeetEnabled,
                showPin = pinEnabled,
                showFollowUp = followUpEnabled,
                isSpideyAiEnabled = spideyAiEnabled,
                isWorkModeHeaderEnabled = isWorkMode,
                workAgreementGiven = workAgreementGiven,
                onTogglePin = remember(handleTogglePin, contact) {
                    { handleTogglePin(contact) }
                },
                onContactClick = onContactClick,
                onCallClick = onCallClick,
                onToggleFavoriteClick = remember(onToggleFavorite, contact) {
                    { phone, isFavorite ->
                        if (!isFavorite) {
                            // Marking a contact as favorite does not call onToggleFavorite. It
                            // stores a picker target for this contact, leaving the category choice
                            // and the save to whatever observes favoritePickerTarget.
                            favoritePickerTarget.value = FavoritePickerTarget(contact)
                        } else {
                            // Removing a favorite skips the picker and goes straight to the
                            // handler with false.
                            onToggleFavorite(phone, false)
                        }
                    }
                },
                onSuggestSave = remember {
                    { phone, name -> activeSuggestNameContact.value = Pair(phone, name ?: "") }
                },
                onToggleBlock = onToggleBlock,
                onSetFollowUp = remember {
                    { phone, name -> activeFollowUpContact.value = Pair(phone, name) }
                },
                onStartEnquiry = remember {
                    { phone, name -> activeEnquiryContact.value = Pair(phone, name) }
                },
                onEditCustomName = remember {
                    { state ->
                        editingContactTarget.value = state
                        // Both writes are needed: the target says which contact is being edited,
                        // and the input field starts prefilled with its current custom name rather
                        // than empty or stale text.
                        editNameInput.value = state.customName
                    }
                },
                onViewNotes = remember {
                    { phone, name, text -> activeNotesContact.value = Triple(phone, name, text) }
                },
                onLookup = remember(contact) { { lookupContact.value = Pair(contact.phone, contact.name) } },
                onViewTags = remember(contact) { { activeTagContact.value = Triple(contact.phone, contact.name, contact.lastContactedTime.toString()) } },
                onFilesVault = remember {
                    { name, number -> activeFilesVaultContact.value = Pair(name, number) }
                },
                onDocumentScanner = remember {
                    { name, number -> activeDocumentScannerContact.value = Pair(name, number) }
                },
                // Blank category names are passed as null.
                favoriteCategory = favoriteCategoryName,
                favoriteCategoryColor = resolvedCategoryColor,
                contactRowWidth = contactRowWidth,
                consoleBreath = consoleBreath,
                consoleScanX = consoleScan,
                onDeleteContact = remember {
                    { state -> pendingDeleteContact.value = state }
                },
                isRingtoneOwner = isRingtoneOwner,
                onViewRingtone = remember {
                    { target -> ringtoneTarget.value = target }
                },
                extraNumberCount = extraNumbers,
            )
        }
    }
