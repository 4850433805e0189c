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
