/*
 * The caller card: the plainest body of the card that the Calls, Contacts, Favourites and Search
 * rows open under a row. It names the caller and lays out the pills of
 * TronFeatureParity.REQUIRED_CALLER_CARD_PILLS, with the label and private-note pills, each shown
 * or hidden by CallLogActionVisibility from the switches that CallActionVisibilityDrawer and the
 * Settings rows store (rememberContactActionPreferences). Each pill opens the first commit's piece
 * for it: ContactEditorDialog (edit, delete, save), FollowUpAlarmDialog, the pinned numbers, the
 * clipboard, ShareContactHelper, CallerRatingDialog, SuggestNameDialog, the block switch,
 * CustomRingtonePickerDialog, the Sherlock lookup (lookupOsint and CloudLookupResultDialog),
 * AddEnquiryDialog, the number's Drive (ContactFilesVaultDialog) and the document scanner
 * (ContactCamScannerDialog). With two SIMs it offers PanelActions' one direct-call pill, placed
 * through placeCall on that SIM.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.api.HostingerSyncService
import com.example.data.api.lookupOsint
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.model.EnquiryEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.WhoCallerViewModel
import com.example.ui.components.CallerRatingDialog
import com.example.ui.components.CloudLookupResultDialog
import com.example.ui.components.ContactEditorDialog
import com.example.ui.components.ContactNotesDialog
import com.example.ui.components.CustomRingtonePickerDialog
import com.example.ui.components.FollowUpAlarmDialog
import com.example.ui.components.SuggestNameDialog
import com.example.ui.components.TagSelectionDialog
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.deleteCallerEverywhere
import com.example.util.CallLogAction
import com.example.util.CallLogActionVisibility
import com.example.util.ContactActionPreferences
import com.example.util.PhoneNumberNormalizer
import com.example.util.ShareContactHelper
import com.example.util.SimManagerHelper
import com.example.util.SystemContactManager
import com.example.util.TronFeatureParity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The call-log action each caller-card pill follows; edit and ringtone follow only the bar. */
private val PILL_ACTIONS = mapOf(
    "scan_document" to CallLogAction.SCAN_DOCUMENT,
    "google_meet" to CallLogAction.MEET_ROOM,
    "follow_up" to CallLogAction.FOLLOW_UP,
    "pin" to CallLogAction.PIN,
    "copy" to CallLogAction.COPY_NUMBER,
    "share" to CallLogAction.SHARE_CONTACT,
    "ratings" to CallLogAction.RATE_REVIEW,
    "lookup" to CallLogAction.SHERLOCK_LOOKUP,
    "save_contact" to CallLogAction.SAVE_CONTACT,
    "suggest_name" to CallLogAction.SUGGEST_NAME,
    "block" to CallLogAction.BLOCK_CALLER,
    "business_enquiry" to CallLogAction.BUSINESS_ENQUIRY,
    "files" to CallLogAction.FILES_VAULT,
    "label" to CallLogAction.CONTACT_LABEL,
    "notes" to CallLogAction.PERSONAL_NOTE,
)

/** The card switches as stored: the Spidey action bar is the master switch, Work mode the header switch. */
@Composable
fun rememberContactActionPreferences(userPrefs: UserPreferencesRepository): ContactActionPreferences {
    val bar by userPrefs.spideyAiEnabled.collectAsState(initial = userPrefs.isSpideyAiEnabledSync())
    val lookup by userPrefs.showCloudLookupEnabled.collectAsState(initial = true)
    val copy by userPrefs.showCopyActionEnabled.collectAsState(initial = true)
    val whatsApp by userPrefs.showWhatsAppActionsEnabled.collectAsState(initial = true)
    val notes by userPrefs.showNotesActionsEnabled.collectAsState(initial = true)
    val ratings by userPrefs.showRateReviewActionsEnabled.collectAsState(initial = true)
    val tags by userPrefs.showContactTagsEnabled.collectAsState(initial = true)
    val quick by userPrefs.showQuickActionsEnabled.collectAsState(initial = true)
    val favorites by userPrefs.showFavoriteActionsEnabled.collectAsState(initial = true)
    val pin by userPrefs.showPinActionsEnabled.collectAsState(initial = true)
    val files by userPrefs.showFilesVaultActionsEnabled.collectAsState(initial = true)
    val meet by userPrefs.showGoogleMeetActionsEnabled.collectAsState(initial = true)
    val followUp by userPrefs.showFollowUpActionsEnabled.collectAsState(initial = true)
    val work by userPrefs.workModeHeaderEnabled.collectAsState(initial = userPrefs.isWorkModeHeaderEnabledSync())
    return ContactActionPreferences(
        actionBarEnabled = bar, lookupEnabled = lookup, copyEnabled = copy, whatsAppEnabled = whatsApp,
        notesEnabled = notes, ratingsEnabled = ratings, tagsEnabled = tags, quickActionsEnabled = quick,
        favoritesEnabled = favorites, pinEnabled = pin, filesVaultEnabled = files, googleMeetEnabled = meet,
        followUpEnabled = followUp, workModeEnabled = work,
    )
}

/**
 * The card for one number. [caller] is the stored row when there is one; [name] is what the row
 * shows. Work that must outlive the row (a delete removes it) runs in the application scope.
 */
@Composable
fun CallerCard(
    phone: String,
    name: String,
    caller: CallerEntity?,
    viewModel: WhoCallerViewModel,
    userPrefs: UserPreferencesRepository,
) {
    val context = LocalContext.current
    val preferences = rememberContactActionPreferences(userPrefs)
    val pinned by userPrefs.pinnedContacts.collectAsState(initial = emptySet())
    val customTags by viewModel.customTags.collectAsState()
    val isPinned = pinned.any { PhoneNumberNormalizer.isSameNumber(it, phone) }
    val isBlocked = caller?.isBlocked == true
    var open by remember(phone) { mutableStateOf<String?>(null) }
    var directory by remember(phone) { mutableStateOf<String?>(null) }
    val foldable by userPrefs.collapsibleActionIconsEnabled.collectAsState(initial = userPrefs.isCollapsibleActionIconsEnabledSync())
    var folded by remember(phone) { mutableStateOf(false) }
    val showRatings by userPrefs.showRatingsAndReviewsCount.collectAsState(initial = userPrefs.isShowRatingsAndReviewsCountSync())
    val commentActions by userPrefs.showCommentActionsEnabled.collectAsState(initial = userPrefs.isCommentActionsEnabledSync())
    val hasSim2 = remember { SimManagerHelper.hasSim2(context) }
    val defaultSim by userPrefs.defaultCallingSim.collectAsState(initial = "ALWAYS_ASK")
    val close = { open = null }
    val appScope = WhoCallerDatabase.applicationScope

    val pills = TronFeatureParity.REQUIRED_CALLER_CARD_PILLS.map { it.id to it.label } +
        listOf("label" to "Label", "notes" to "Notes")
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        val details = listOfNotNull(
            caller?.tag?.takeIf { it.isNotBlank() },
            caller?.notes?.takeIf { it.isNotBlank() },
            caller?.takeIf { showRatings && it.ratingsCount > 0 }?.let { "★ %.1f (%d)".format(it.rating, it.ratingsCount) },
            "spam".takeIf { caller?.isSpam == true },
        )
        if (details.isNotEmpty()) Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        directory?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (foldable) AssistChip(onClick = { folded = !folded }, label = { Text(if (folded) "Show actions" else "Fold actions") })
        if (!foldable || !folded) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            pills.forEach { (id, label) ->
                val action = PILL_ACTIONS[id]
                val shown = when {
                    // As on the call panel: saving is offered for numbers not yet saved, a ringtone for a usable number.
                    id == "save_contact" && caller?.isContact == true -> false
                    id == "set_ringtone" && com.example.util.CustomRingtoneStore.canonicalKey(phone).isBlank() -> false
                    id == "ratings" && !commentActions -> false
                    action != null -> CallLogActionVisibility.isShown(action, preferences)
                    else -> preferences.actionBarEnabled
                }
                if (shown) {
                    val text = when {
                        id == "block" && isBlocked -> "Unblock"
                        id == "pin" && isPinned -> "Pinned"
                        else -> label
                    }
                    AssistChip(onClick = { open = id }, label = { Text(text) })
                }
            }
            // As on the call panel: with a second SIM, a default of "SIM_2" offers SIM 1, any other SIM 2.
            if (hasSim2) {
                val slot = if (defaultSim == "SIM_2") 1 else 2
                val label = if (slot == 1) R.string.calls_screen_console_call_on_sim_1 else R.string.calls_screen_console_call_on_sim_2
                AssistChip(onClick = { com.example.placeCall(context, phone, slot) }, label = { Text(stringResource(label)) })
            }
        }
    }

    when (open) {
        "edit", "save_contact" -> ContactEditorDialog(
            entity = caller?.takeIf { open == "edit" },
            defaultPhone = phone,
            defaultName = name,
            tags = customTags,
            onDismiss = close,
            onSave = { newName, newPhone, tag, notes ->
                val edited = caller != null && open == "edit"
                close()
                viewModel.saveContact(newPhone, newName, tag, notes, oldPhone = phone.takeIf { edited && it != newPhone })
                appScope.launch(Dispatchers.IO) {
                    if (edited) SystemContactManager.updateContactDetailsInSystemPhoneBook(context, phone, newPhone, newName)
                    else SystemContactManager.saveContactToSystemPhoneBook(context, newName, newPhone)
                }
            },
            onDelete = { entity ->
                close()
                appScope.launch(Dispatchers.IO) { deleteCallerEverywhere(appScope, context.applicationContext, entity) }
            },
        )
        "follow_up" -> FollowUpAlarmDialog(targetContactName = name, targetPhoneNumber = phone, onDismiss = close)
        "pin" -> LaunchedEffect(phone) {
            close()
            // Closing ends this effect, so the write runs where it is not cancelled with it.
            appScope.launch { userPrefs.togglePinContact(phone) }
        }
        "copy" -> LaunchedEffect(phone) {
            close()
            copyNumber(context, phone)
        }
        "share" -> LaunchedEffect(phone) {
            close()
            val tags = caller?.tag.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            ShareContactHelper.shareContact(context, name.ifBlank { phone }, phone, tags)
        }
        "google_meet" -> LaunchedEffect(phone) {
            close()
            launchMeetRoom(context)
        }
        "ratings" -> CallerRatingDialog(
            phone, name, onDismiss = close,
            onSubmit = { stars, comment ->
                val author = com.example.reviewAuthor(com.example.util.SessionAuthManager.currentUser.value)
                appScope.launch(Dispatchers.IO) { viewModel.repository.addCommentAndRating(phone, stars, comment, author, name) }
            },
            initialRating = (caller?.rating ?: 0f).toInt(),
        )
        "suggest_name" -> SuggestNameDialog(phone, name, onDismiss = close, onConfirm = { target, suggested ->
            close()
            appScope.launch(Dispatchers.IO) {
                com.example.util.ContactEnricher.rememberCallerNameForNumber(target, suggested)
                HostingerSyncService.suggestCallerName(target, suggested)
            }
            TronConsoleNotifier.notify(context, "Thanks! Your suggestion for $target is saved.")
        })
        "block" -> LaunchedEffect(phone) {
            close()
            viewModel.setBlocked(phone, !isBlocked)
        }
        "set_ringtone" -> CustomRingtonePickerDialog(caller ?: CallerEntity(phone, name), onDismiss = close)
        "lookup" -> SherlockLookup(phone, name, viewModel, onDismiss = close, onResult = { directory = it })
        "business_enquiry" -> AddEnquiryDialog(
            contactId = phone, contactName = name, onDismiss = close,
            onAdd = { title, requirement, budget, source, enquiryPhone, enquiryName, company ->
                close()
                val norm = PhoneNumberNormalizer.normalize(enquiryPhone).ifBlank { enquiryPhone }
                val enquiry = EnquiryEntity(
                    phone = norm, name = enquiryName, company = company,
                    title = title, requirement = requirement, budget = budget, source = source,
                )
                appScope.launch(Dispatchers.IO) {
                    val dao = viewModel.database.enquiryDao()
                    dao.insertEnquiry(enquiry.copy(enquiryNumber = EnquiryEntity.generateEnquiryNumber(dao.getAllEnquiryNumbers())))
                }
            },
        )
        "label" -> TagSelectionDialog(
            name.ifBlank { phone }, caller?.tag.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            onDismiss = close, onSave = { tags -> viewModel.updateCallerTag(phone, tags.joinToString(", ")) },
        )
        "files" -> com.example.ui.components.ContactFilesVaultDialog(phone, name, onDismiss = close)
        "scan_document" -> com.example.ui.components.ContactCamScannerDialog(phone, name, onDismiss = close)
        "notes" -> ContactNotesDialog(phone, name, caller?.notes.orEmpty(), onDismiss = close, onSave = { notes ->
            close()
            viewModel.updateCallerNotes(phone, notes)
        })
    }
}

/**
 * Sherlock's lookup of a number: the backend's directory search (lookupOsint), whose matches
 * [onResult] receives as one line, and CloudLookupResultDialog with the cloud answer, the
 * suggest-name editor and the private notes, which are saved through the view model.
 */
@Composable
fun SherlockLookup(
    phone: String,
    name: String,
    viewModel: WhoCallerViewModel,
    onDismiss: () -> Unit,
    onResult: (String) -> Unit,
) {
    var saving by remember(phone) { mutableStateOf(false) }
    LaunchedEffect(phone) {
        val osint = lookupOsint(phone)
        val matches = osint?.optJSONArray("matches")
        val names = (0 until (matches?.length() ?: 0)).mapNotNull { i ->
            matches?.optJSONObject(i)?.let { m -> m.optString("name").ifBlank { m.optString("phone") } }
        }.filter { it.isNotBlank() }
        onResult(
            when {
                osint == null -> "Directory lookup unavailable"
                names.isEmpty() -> "Directory: no matches"
                else -> "Directory: " + names.joinToString(", ")
            }
        )
    }
    if (saving) {
        ContactEditorDialog(
            defaultPhone = phone, defaultName = name, onDismiss = { saving = false; onDismiss() },
            onSave = { newName, newPhone, tag, notes -> saving = false; onDismiss(); viewModel.saveContact(newPhone, newName, tag, notes) },
        )
    } else {
        CloudLookupResultDialog(
            phone = phone, name = name, onDismiss = onDismiss,
            onSaveContact = { saving = true },
            onSaveNotes = { number, notes -> viewModel.updateCallerNotes(number, notes) },
        )
    }
}

private fun copyNumber(context: Context, phone: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Phone number", phone))
    TronConsoleNotifier.notify(context, "Copied $phone")
}
