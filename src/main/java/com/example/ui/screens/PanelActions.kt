/*
 * Lays out a caller's action buttons in a wrapping grid for a call-log panel. It adds no logic of
 * its own: it wraps the content in a FlowRow and passes every input unchanged to
 * PanelActionsContent. The inputs include MutableState slots of the same kinds that the action
 * classes in this package write, such as the notes, rating, ringtone, files-vault and scanner
 * targets. State therefore flows down from whoever created those holders, and selections come back
 * up through the same holders.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.ContactActionPreferences
import android.content.Intent
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import com.example.R
import com.example.ui.components.TronFeaturePill
import com.example.ui.components.TronNeonActionPill
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronMagenta
import com.example.ui.theme.TronRed
import com.example.util.CallLogAction
import com.example.util.CallLogActionVisibility
import timber.log.Timber

/**
 * Parameters fall into three groups: display data for this caller (the log entry, the grouped
 * record, tag, note, rating and flags), callbacks that act at once, and MutableState holders that
 * this function only passes down. Anything written to those holders below is seen by whoever
 * created them. deviceHasSim2 and defaultSim are passed as State rather than plain values, so they
 * are read further down and not here.
 */
@Composable
fun PanelActions(
    actionPreferences: ContactActionPreferences,
    haptic: HapticFeedback,
    grouped: GroupedCallLog,
    onReportSpam: (String, String) -> Unit,
    log: CallLogEntity,
    contactTag: String,
    contactNote: String,
    groupPinned: Boolean,
    togglePinnedCaller: (String, String) -> Unit,
    ringtonePhone: String,
    hasCustomRingtone: Boolean,
    tronMode: Boolean,
    uploadCallerPhoto: (String) -> Unit,
    effectiveRating: Float,
    requestFavorite: (String, Boolean, String?) -> Unit,
    isSavedContact: Boolean,
    onSaveContactClick: (String, String) -> Unit,
    onSmsClick: (String, String) -> Unit,
    hasValidDigitsForWA: Boolean,
    targetWaPhone: String,
    context: Context,
    caller: CallerEntity?,
    isCallerBlocked: Boolean,
    onToggleBlock: (String, Boolean) -> Unit,
    onDirectCallClick: (String, String, Int?) -> Unit,
    activeLookupContact: MutableState<Pair<String, String>?>,
    activeTagContact: MutableState<Triple<String, String, String>?>,
    activeNotesContact: MutableState<Triple<String, String, String>?>,
    activeFilesVaultContact: MutableState<Pair<String, String>?>,
    activeCamScannerContact: MutableState<Pair<String, String>?>,
    activeRingtonePhone: MutableState<String?>,
    activeRatingContact: MutableState<Triple<String, String, Float>?>,
    activeFollowUpContact: MutableState<Pair<String, String>?>,
    activeEnquiryContact: MutableState<Pair<String, String>?>,
    activeSaveContact: MutableState<Pair<String, String>?>,
    activeSuggestSpamContact: MutableState<Pair<String, String>?>,
    activeQuickMessageContact: MutableState<Pair<String, String>?>,
    deviceHasSim2: State<Boolean>,
    defaultSim: State<String>
) {
    // At most three items go in each row, with 8dp gaps both across and down. For example, seven
    // children wrap into rows of 3, 3 and 1.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 3
    ) {
        // The row's children come from PanelActionsContent, called inside the FlowRow scope, and
        // every argument is passed under the same name. A new input must be added to both
        // signatures and to this call before it can reach that content.
        PanelActionsContent(
            actionPreferences = actionPreferences,
            haptic = haptic,
            grouped = grouped,
            onReportSpam = onReportSpam,
            log = log,
            contactTag = contactTag,
            contactNote = contactNote,
            groupPinned = groupPinned,
            togglePinnedCaller = togglePinnedCaller,
            ringtonePhone = ringtonePhone,
            hasCustomRingtone = hasCustomRingtone,
            tronMode = tronMode,
            uploadCallerPhoto = uploadCallerPhoto,
            effectiveRating = effectiveRating,
            requestFavorite = requestFavorite,
            isSavedContact = isSavedContact,
            onSaveContactClick = onSaveContactClick,
            onSmsClick = onSmsClick,
            hasValidDigitsForWA = hasValidDigitsForWA,
            targetWaPhone = targetWaPhone,
            context = context,
            caller = caller,
            isCallerBlocked = isCallerBlocked,
            onToggleBlock = onToggleBlock,
            onDirectCallClick = onDirectCallClick,
            activeLookupContact = activeLookupContact,
            activeTagContact = activeTagContact,
            activeNotesContact = activeNotesContact,
            activeFilesVaultContact = activeFilesVaultContact,
            activeCamScannerContact = activeCamScannerContact,
            activeRingtonePhone = activeRingtonePhone,
            activeRatingContact = activeRatingContact,
            activeFollowUpContact = activeFollowUpContact,
            activeEnquiryContact = activeEnquiryContact,
            activeSaveContact = activeSaveContact,
            activeSuggestSpamContact = activeSuggestSpamContact,
            activeQuickMessageContact = activeQuickMessageContact,
            deviceHasSim2 = deviceHasSim2,
            defaultSim = defaultSim
        )
    }
}

/*
 * Builds the row of action pills in the call-log caller panel and supplies each pill's click
 * handler. The composable decides which pills appear from the action preferences, the caller's
 * flags and the SIM settings. It hands every pill an action object kept by remember under the
 * values that object reads. Each action is a small private class implementing a no-argument
 * function. On click it plays a long-press haptic and then does one of three things: writes a
 * target into a caller-owned MutableState holder, calls a host callback, or starts an Android
 * activity. The actions only ever set those holders to non-null values, and nothing here clears
 * them.
 */
/**
 * Action-pill row for the Tron caller info panel.
 *
 * Each pill's click action is remembered with the values it reads, so a
 * recomposition reuses the same action instance. The pills are emitted into
 * the caller's `FlowRowScope` in a fixed order.
 */
@Composable
internal fun FlowRowScope.PanelActionsContent(
    actionPreferences: ContactActionPreferences,
    haptic: HapticFeedback,
    grouped: GroupedCallLog,
    onReportSpam: ((String, String) -> Unit)?,
    log: CallLogEntity,
    contactTag: String,
    contactNote: String,
    groupPinned: Boolean,
    togglePinnedCaller: (String, String) -> Unit,
    ringtonePhone: String,
    hasCustomRingtone: Boolean,
    tronMode: Boolean,
    uploadCallerPhoto: (String) -> Unit,
    effectiveRating: Float,
    requestFavorite: (String, Boolean, String) -> Unit,
    isSavedContact: Boolean,
    onSaveContactClick: (String, String) -> Unit,
    onSmsClick: (String, String) -> Unit,
    hasValidDigitsForWA: Boolean,
    targetWaPhone: String,
    context: Context,
    caller: CallerEntity?,
    isCallerBlocked: Boolean,
    onToggleBlock: (String, Boolean) -> Unit,
    onDirectCallClick: (String, String, Int) -> Unit,
    activeLookupContact: MutableState<Pair<String, String>?>,
    activeTagContact: MutableState<Triple<String, String, String>?>,
    activeNotesContact: MutableState<Triple<String, String, String>?>,
    activeFilesVaultContact: MutableState<Pair<String, String>?>,
    activeCamScannerContact: MutableState<Pair<String, String>?>,
    activeRingtonePhone: MutableState<String?>,
    activeRatingContact: MutableState<Triple<String, String, Float>?>,
    activeFollowUpContact: MutableState<Pair<String, String>?>,
    activeEnquiryContact: MutableState<Pair<String, String>?>,
    activeSaveContact: MutableState<Pair<String, String>?>,
    activeSuggestSpamContact: MutableState<Pair<String, String>?>,
    activeQuickMessageContact: MutableState<Pair<String, String>?>,
    deviceHasSim2: State<Boolean>,
    defaultSim: State<String>,
) {
    // Gated by the user's action preferences. The action is rebuilt only when haptic or grouped
    // changes; otherwise the same instance survives recomposition.
    if (CallLogActionVisibility.isShown(CallLogAction.SHERLOCK_LOOKUP, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_sherlock_ai),
            onClick = remember(haptic, grouped) { SherlockLookupAction(haptic, grouped, activeLookupContact) },
            color = TronGold,
            icon = Icons.Default.Search
        )
    }
    // Shown only when the host supplies a report callback. Because onReportSpam is a read-only
    // parameter, the null check also smart-casts it to a non-null function inside the remember
    // lambda.
    if (onReportSpam != null) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_report_spam),
            onClick = remember(haptic, onReportSpam, log, grouped) {
                // Keys include log because the action reports the number and cached name of this
                // single log entry rather than those of the group's representative.
                ReportSpamAction(haptic, onReportSpam, log, grouped)
            },
            color = TronRed,
            icon = Icons.Default.ReportProblem
        )
    }
    // contactTag is a key, so after the tag changes the rebuilt action hands the current tag to
    // the label holder instead of the one captured earlier.
    if (CallLogActionVisibility.isShown(CallLogAction.CONTACT_LABEL, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_labels),
            onClick = remember(haptic, log, grouped, contactTag) {
                ContactLabelAction(haptic, log, grouped, contactTag, activeTagContact)
            },
            color = TronGold,
            icon = Icons.Default.Info
        )
    }
    // Follows the same pattern as the label pill: contactNote is keyed so the note passed on click
    // is the latest one.
    if (CallLogActionVisibility.isShown(CallLogAction.PERSONAL_NOTE, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_private_note),
            onClick = remember(haptic, log, grouped, contactNote) {
                PrivateNoteAction(haptic, log, grouped, contactNote, activeNotesContact)
            },
            color = TronGold,
            icon = Icons.Default.Edit
        )
    }
    // Pin / unpin this caller through the host callback.
    if (CallLogActionVisibility.isShown(CallLogAction.PIN, actionPreferences)) {
        // The label reflects groupPinned, but the action does not read it. The direction of the
        // toggle is left to togglePinnedCaller, so only the text changes when the pin state flips.
        TronNeonActionPill(
            if (groupPinned) stringResource(R.string.calls_screen_console_pinned) else stringResource(R.string.calls_screen_console_pin_to_top),
            onClick = remember(haptic, togglePinnedCaller, grouped) {
                PinAction(haptic, togglePinnedCaller, grouped)
            },
            color = TronAmber,
            icon = Icons.Default.PushPin
        )
    }
    // This pill and the document scanner pill write the representative's number with its possibly
    // null cached name. The label and note pills instead substitute an empty string for a missing
    // name.
    if (CallLogActionVisibility.isShown(CallLogAction.FILES_VAULT, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_drive),
            onClick = remember(haptic, grouped) {
                FilesVaultAction(haptic, grouped, activeFilesVaultContact)
            },
            color = TronGold,
            icon = Icons.Default.Folder
        )
    }
    // Shares the camera icon with the caller photo pill; the two differ only by label and by the
    // state each writes or the callback each calls.
    if (CallLogActionVisibility.isShown(CallLogAction.SCAN_DOCUMENT, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_doc_scanner),
            onClick = remember(haptic, grouped) {
                DocScannerAction(haptic, grouped, activeCamScannerContact)
            },
            color = TronGold,
            icon = Icons.Default.CameraAlt
        )
    }

    // Set Ringtone pill for this caller, shown only for phones that can have
    // their own ringtone. The icon tells whether a custom ringtone is already set.
    if (canHaveOwnRingtone(ringtonePhone)) {
        // Uses the feature pill instead of a neon pill, with a test tag so UI tests can find it.
        // Only haptic and ringtonePhone are keys, so a change in hasCustomRingtone swaps the icon
        // without rebuilding the action.
        TronFeaturePill(
            label = stringResource(R.string.calls_screen_console_set_ringtone),
            icon = if (hasCustomRingtone) Icons.Default.GraphicEq else Icons.Default.MusicNote,
            onClick = remember(haptic, ringtonePhone) {
                SetRingtoneAction(haptic, ringtonePhone, activeRingtonePhone)
            },
            testTag = "call_log_set_ringtone_pill",
        )
    }

    // The caller photo pill appears only when tronMode is false, independent of the action
    // preferences.
    if (!tronMode) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_caller_photo),
            onClick = remember(haptic, uploadCallerPhoto, grouped) {
                // Keyed on uploadCallerPhoto, so a new host callback replaces the remembered
                // action.
                UploadCallerPhotoAction(haptic, uploadCallerPhoto, grouped)
            },
            color = TronGold,
            icon = Icons.Default.CameraAlt
        )
    }
    if (CallLogActionVisibility.isShown(CallLogAction.RATE_REVIEW, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_ratings),
            onClick = remember(haptic, log, grouped, effectiveRating) {
                // effectiveRating is a key, so after the rating changes the holder is seeded with
                // the new value. For example, a rating of 4.5 yields Triple(number, name, 4.5f).
                RatingAction(haptic, log, grouped, effectiveRating, activeRatingContact)
            },
            color = TronAmber,
            icon = Icons.Default.RateReview
        )
    }
    if (CallLogActionVisibility.isShown(CallLogAction.FOLLOW_UP, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_call_back_later),
            onClick = remember(haptic, log, grouped) {
                // The written pair uses the group's representative number and its nullable cached
                // name.
                FollowUpAction(haptic, log, grouped, activeFollowUpContact)
            },
            color = TronAmber,
            icon = Icons.Default.NotificationsActive
        )
    }
    if (CallLogActionVisibility.isShown(CallLogAction.FAVORITE, actionPreferences)) {
        // Label and icon both follow grouped.isFavorite. Because grouped is a remember key, the
        // action always sees the current flag and requests its opposite.
        TronNeonActionPill(
            if (grouped.isFavorite) stringResource(R.string.calls_screen_console_starred) else stringResource(R.string.calls_screen_console_star_this_caller),
            onClick = remember(haptic, grouped, requestFavorite) {
                FavoriteAction(haptic, grouped, requestFavorite)
            },
            color = TronMagenta,
            icon = if (grouped.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder
        )
    }
    if (CallLogActionVisibility.isShown(CallLogAction.BUSINESS_ENQUIRY, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_business_enquiry),
            onClick = remember(haptic, log, grouped) {
                // The enquiry target comes from this log entry, with its nullable cached name.
                BusinessEnquiryAction(haptic, log, grouped, activeEnquiryContact)
            },
            color = TronMagenta,
            icon = Icons.Default.QuestionAnswer
        )
    }
    // Offered only for numbers not already saved as contacts.
    if (!isSavedContact) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_save_contact),
            onClick = remember(haptic, onSaveContactClick, log, grouped) {
                // On click this goes straight to the host callback with the log entry's number and
                // name, passing a missing name as an empty string.
                SaveContactAction(haptic, onSaveContactClick, log, grouped, activeSaveContact)
            },
            color = TronGold,
            icon = Icons.Default.PersonAdd
        )
    }
    // Shown on every panel with no preference gate. It records the log entry's number and nullable
    // name in activeSuggestSpamContact.
    TronNeonActionPill(
        stringResource(R.string.calls_screen_console_suggest_name),
        onClick = remember(haptic, log, grouped) {
            SuggestNameAction(haptic, log, grouped, activeSuggestSpamContact)
        },
        color = TronAmber,
        icon = Icons.Default.Edit
    )
    // Also always shown. It forwards the representative's number and name to onSmsClick, with an
    // absent name becoming an empty string.
    TronNeonActionPill(
        stringResource(R.string.calls_screen_console_message),
        onClick = remember(haptic, onSmsClick, grouped) {
            SendMessageAction(haptic, onSmsClick, grouped)
        },
        color = TronGold,
        icon = Icons.AutoMirrored.Filled.Message
    )
    // Quick Message pill: only shown when the action bar is enabled and the
    // number has digits usable for WhatsApp.
    if (actionPreferences.actionBarEnabled && hasValidDigitsForWA) {
        TronNeonActionPill(
            text = "QUICK MESSAGE",
            onClick = remember(haptic, targetWaPhone, grouped) {
                // The target is targetWaPhone, not the representative number, so the quick message
                // holder receives the number prepared by the host, paired with the
                // representative's nullable cached name.
                QuickMessageAction(haptic, targetWaPhone, grouped, activeQuickMessageContact)
            },
            color = TronGold,
            icon = Icons.AutoMirrored.Filled.Chat,
            testTag = "call_log_quick_message_pill",
        )
    }
    // This single preference gate controls both the share pill and the block pill below it.
    if (CallLogActionVisibility.isShown(CallLogAction.SHARE_CONTACT, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_share),
            onClick = remember(haptic, context, grouped, log, contactTag, caller) {
                ShareContactAction(haptic, context, grouped, log, contactTag, caller)
            },
            color = TronGold,
            icon = Icons.Default.Share
        )
        TronNeonActionPill(
            if (isCallerBlocked) stringResource(R.string.calls_screen_console_unblock) else stringResource(R.string.calls_screen_console_block),
            onClick = remember(haptic, context, grouped, log, isCallerBlocked, onToggleBlock) {
                // isCallerBlocked is a key. Once the block state flips, the action is rebuilt, and
                // the next click again asks for the opposite state.
                ToggleBlockAction(haptic, context, grouped, log, isCallerBlocked, onToggleBlock)
            },
            color = TronRed,
            icon = Icons.Default.Block
        )
    }
    if (CallLogActionVisibility.isShown(CallLogAction.MEET_ROOM, actionPreferences)) {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_video_room),
            onClick = remember(haptic, context) {
                // Keyed only on haptic and context because the action reads no caller data.
                VideoRoomAction(haptic, context)
            },
            color = TronGold,
            icon = Icons.Default.Videocam
        )
    }
    // Reading the State values here subscribes this composable to them, so changing the default
    // SIM recomposes and swaps the pills. With a second SIM, exactly one direct-call pill appears:
    // a default of "SIM_2" offers SIM 1, and any other default, such as "SIM_1", offers SIM 2.
    // Without a second SIM, neither appears.
    if (deviceHasSim2.value && defaultSim.value == "SIM_2") {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_call_on_sim_1),
            onClick = remember(haptic, onDirectCallClick, grouped) {
                // Both SIM actions are keyed on the callback and the group, the only inputs they
                // read besides haptic.
                DirectCallSim1Action(haptic, onDirectCallClick, grouped)
            },
            color = TronAmber,
            icon = Icons.Default.Call
        )
    }
    // This is the complement of the condition above, so the two SIM pills never show together.
    if (deviceHasSim2.value && defaultSim.value != "SIM_2") {
        TronNeonActionPill(
            stringResource(R.string.calls_screen_console_call_on_sim_2),
            onClick = remember(haptic, onDirectCallClick, grouped) {
                DirectCallSim2Action(haptic, onDirectCallClick, grouped)
            },
            color = TronAmber,
            icon = Icons.Default.Call
        )
    }
}

/**
 * Action for the lookup pill. Its pair holds a non-null name, so a missing cached name becomes an
 * empty string.
 */
private class SherlockLookupAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val activeLookupContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    /**
     * Every action plays the long-press haptic before its effect, so the feedback comes first on
     * each click.
     */
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        activeLookupContact.value = grouped.latestLog.phone to (grouped.latestLog.callerName)
    }
}

private class ReportSpamAction(
    private val haptic: HapticFeedback,
    private val onReportSpam: (String, String) -> Unit,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Reports log.phone and log.callerName of the entry the panel was built from, not the
        // group's representative.
        onReportSpam(log.phone, log.callerName)
    }
}

private class ContactLabelAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val contactTag: String,
    private val activeTagContact: MutableState<Triple<String, String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The triple holds the number, the name (empty when absent) and the tag current when the
        // action was built.
        activeTagContact.value = Triple(log.phone, log.callerName, contactTag)
    }
}

private class PrivateNoteAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val contactNote: String,
    private val activeNotesContact: MutableState<Triple<String, String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Uses the same shape as the label triple, carrying the note text as its third element.
        activeNotesContact.value = Triple(log.phone, log.callerName, contactNote)
    }
}

private class PinAction(
    private val haptic: HapticFeedback,
    private val togglePinnedCaller: (String, String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Passes only the representative's identity; whether this pins or unpins is decided by the
        // callback.
        togglePinnedCaller(grouped.latestLog.phone, grouped.latestLog.callerName)
    }
}

private class FilesVaultAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val activeFilesVaultContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The cached name stays nullable here, so the receiver sees null rather than an empty
        // string for unnamed callers.
        activeFilesVaultContact.value = grouped.latestLog.phone to grouped.latestLog.callerName
    }
}

private class DocScannerAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val activeCamScannerContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Writes the same nullable-name pair shape as the files action, into the scanner holder.
        activeCamScannerContact.value = grouped.latestLog.phone to grouped.latestLog.callerName
    }
}

private class SetRingtoneAction(
    private val haptic: HapticFeedback,
    private val ringtonePhone: String,
    private val activeRingtonePhone: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Writes the phone string the pill was keyed on, not the group's representative number.
        activeRingtonePhone.value = ringtonePhone
    }
}

private class UploadCallerPhotoAction(
    private val haptic: HapticFeedback,
    private val uploadCallerPhoto: (String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Only the number is passed; the callback receives no name.
        uploadCallerPhoto(grouped.latestLog.phone)
    }
}

private class RatingAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val effectiveRating: Float,
    private val activeRatingContact: MutableState<Triple<String, String, Float>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The third element is the rating captured when the action was built, e.g. 3.0f for a
        // caller rated three.
        activeRatingContact.value = Triple(log.phone, log.callerName, effectiveRating)
    }
}

private class FollowUpAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeFollowUpContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Writes a pair of the representative's number and nullable cached name.
        activeFollowUpContact.value = grouped.latestLog.phone to grouped.latestLog.callerName
    }
}

private class FavoriteAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val requestFavorite: (String, Boolean, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Sends the negated favorite flag: a group with isFavorite true requests false, and one
        // with false requests true.
        requestFavorite(
            grouped.latestLog.phone,
            !grouped.isFavorite,
            grouped.latestLog.callerName
        )
    }
}

private class BusinessEnquiryAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeEnquiryContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The enquiry pair comes from the log entry, keeping a missing name as null.
        activeEnquiryContact.value = log.phone to log.callerName
    }
}

private class SaveContactAction(
    private val haptic: HapticFeedback,
    private val onSaveContactClick: (String, String) -> Unit,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeSaveContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onSaveContactClick(log.phone, log.callerName)
    }
}

private class SuggestNameAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeSuggestSpamContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Writes the log entry's number with its nullable cached name.
        activeSuggestSpamContact.value = log.phone to log.callerName
    }
}

private class SendMessageAction(
    private val haptic: HapticFeedback,
    private val onSmsClick: (String, String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The name argument is non-null, so an absent cached name is sent as an empty string.
        onSmsClick(grouped.latestLog.phone, grouped.latestLog.callerName)
    }
}

private class QuickMessageAction(
    private val haptic: HapticFeedback,
    private val targetWaPhone: String,
    private val grouped: GroupedCallLog,
    private val activeQuickMessageTarget: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Pairs the prepared quick-message phone with the representative's nullable name.
        activeQuickMessageTarget.value = targetWaPhone to grouped.latestLog.callerName
    }
}

private class ShareContactAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val grouped: GroupedCallLog,
    private val log: CallLogEntity,
    private val contactTag: String,
    private val caller: CallerEntity?
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Builds a plain-text summary from the representative and the optional caller record, then
        // opens the system share chooser.
        val numStr = grouped.latestLog.phone
        val name = grouped.latestLog.callerName
        val formatted = buildString {
            append("Caller Details:\n")
            // The name line is skipped when the cached name is null, empty or only whitespace.
            if (!name.isNullOrBlank()) append("Name: $name\n")
            append("Number: $numStr\n")
            // Business and email lines appear only when the number is a business contact with that
            // field filled in (the caller table has neither). For example, with no business
            // contact and no name, the text is the header, the number line and the closing line.
            val business = com.example.util.FastCacheManager.getBusinessContact(numStr)
            if (!business?.company.isNullOrBlank()) append("Business: ${business?.company}\n")
            if (!business?.email.isNullOrBlank()) append("Email: ${business?.email}\n")
            append("Saved via: Example Dialer")
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, formatted)
            type = "text/plain"
        }
        // createChooser wraps the send intent so the user picks a target app each time rather than
        // a remembered default.
        val shareChooser = Intent.createChooser(sendIntent, "Share Caller")
        context.startActivity(shareChooser)
    }
}

private class ToggleBlockAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val grouped: GroupedCallLog,
    private val log: CallLogEntity,
    private val isCallerBlocked: Boolean,
    private val onToggleBlock: (String, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Requests the opposite of the blocked state captured at build time. For example, a
        // blocked caller yields a request with false.
        onToggleBlock(grouped.latestLog.phone, !isCallerBlocked)
    }
}

private class VideoRoomAction(
    private val haptic: HapticFeedback,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Starting a view intent throws when no installed app can handle it. Catching Throwable
        // logs that failure, so the click does nothing further instead of crashing.
        try {
            val urlIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://meet.google.com/landing"))
            context.startActivity(urlIntent)
        } catch (t: Throwable) {
            Timber.e(t, "Launch Meet create failed")
        }
    }
}

private class DirectCallSim1Action(
    private val haptic: HapticFeedback,
    private val onDirectCallClick: (String, String, Int) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The third argument selects the SIM by index; this action passes 0, matching the pill
        // labelled for SIM 1.
        onDirectCallClick(grouped.latestLog.phone, grouped.latestLog.callerName, 0)
    }
}

private class DirectCallSim2Action(
    private val haptic: HapticFeedback,
    private val onDirectCallClick: (String, String, Int) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Passes index 1, used by the pill labelled for SIM 2.
        onDirectCallClick(grouped.latestLog.phone, grouped.latestLog.callerName, 1)
    }
}

/**
 * A phone can have its own ringtone when it gives a ringtone store key; an empty or
 * whitespace-only number gives none.
 */
private fun canHaveOwnRingtone(phone: String): Boolean =
    com.example.util.CustomRingtoneStore.canonicalKey(phone).isNotBlank()
