/*
 * Shows the user's alarms from Room in a full-width dialog, one tab at a time, and meters a paid
 * feature for whichever tab is open. The alarm flow is collected as state, merged with optimistic
 * pending saves, sorted by time of day and filtered by tab before it reaches
 * CallAlarmManagerDialogContent. Shared MutableState holders (tab, editor, saving, pending, busy)
 * are passed down so the content, the editor and the save handler all write to the state read
 * here. Clocks are tracked in openedClocks: a tab change closes the old feature's clock before
 * opening or asking consent for the new one, and disposal closes whatever is left.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.util.AlarmSaveState
import com.example.util.FeatureUsageTracker
import com.example.util.OneShotAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * The parameters only pick the starting tab. A non-blank targetName also opens the editor at once
 * with a prefilled 07:30 daily meme video alarm.
 */
@Composable
fun CallAlarmManagerDialog(
    category: String = "All",
    targetName: String? = null,
    isSelf: Boolean = false,
    isStaff: Boolean = false,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the database handle is fetched once for the dialog's lifetime
    // even though context and scope are read on every recomposition.
    val db = remember { com.example.data.db.WhoCallerDatabase.getDatabase(context, scope) }
    // Starts as an empty list until the DAO flow first emits, so the first frames render no rows.
    val alarms by db.callAlarmDao().getAllAlarms().collectAsState(initial = emptyList())
    val familyMembersState = remember { mutableStateOf<List<FamilyMemberEntity>>(emptyList()) }
    var familyMembers by familyMembersState
    // Optimistic state: alarms added or toggled locally, rendered until Room
    // confirms them.
    val pendingAlarmsState = remember {
        mutableStateOf<List<AlarmSaveState.Pending<CallAlarmEntity>>>(emptyList())
    }
    var pendingAlarms by pendingAlarmsState
    // Long value shared by the dialog content and the save handler.
    val changeSeqState = remember { mutableStateOf(0L) }
    // Busy flag shared by the edit dialog and the save handler.
    val isBusyState = remember { mutableStateOf(false) }
    val isBusy by isBusyState
    
    // Refined, highly precise tab selection logic separating MEME_VIDEO from VIDEO_ACTION
    val isMemeVideo = category.contains("MEME", ignoreCase = true) || !targetName.isNullOrBlank()
    val isVideoAction = !isMemeVideo && category.contains("VIDEO", ignoreCase = true)
    val isFamily = !isStaff && !isSelf && category.contains("FAMILY", ignoreCase = true)
    val isStaffTab = isStaff || category.contains("STAFF", ignoreCase = true)
    // True whenever none of the staff or family flags apply, so the defaults (category "All") give
    // isSelfSafe true.
    val isSelfSafe = isSelf || (!isStaff && !isFamily && !isStaffTab)
    val showFilter = category != "All" && category.isNotBlank()

    // Branch order sets priority: staff beats family, family beats meme, and meme beats video. So
    // "FAMILY_VIDEO" opens on FAMILY and "STAFF_MEME" opens on STAFF.
    val defaultTabMode = when {
        isStaffTab -> "STAFF"
        isFamily -> "FAMILY"
        isMemeVideo -> "MEME_VIDEO"
        isVideoAction -> "VIDEO_ACTION"
        else -> "CALL"
    }

    // Keyed on the four inputs, so new arguments reset the tab to the new default. A tab the user
    // picked lasts only while those inputs stay the same.
    val tabModeState = remember(category, targetName, isSelf, isStaff) { mutableStateOf(defaultTabMode) }
    var tabMode by tabModeState
    // Tab whose feature the user is currently being metered for. Tracked so a
    // tab change can close the previous session's clock instead of leaking it.
    var meteredTabMode by remember { mutableStateOf<String?>(null) }
    // While non-null, the consent dialog shows and auto-dismiss is held off.
    var pendingConsent by remember { mutableStateOf<Pair<String, String>?>(null) } // (FeatureName, Title)
    
    // State to trigger the Add/Edit panel. Initialized with pre-filled meme reel wake-up alarm if targetName is provided.
    val initEntity = if (!targetName.isNullOrBlank()) {
        CallAlarmEntity(
            title = "Reel Wake-up Alarm 😂",
            hour = 7,
            minute = 30,
            repeatMode = "DAILY",
            alarmType = "MEME_VIDEO",
            targetPerson = targetName
        )
    } else null
    
    // Keyed on targetName only, so a new target restores the prefilled entity while a category
    // change leaves the editor as it is.
    val editingAlarmState = remember(targetName) { mutableStateOf<CallAlarmEntity?>(initEntity) }
    var editingAlarm by editingAlarmState
    val isSavingState = remember { mutableStateOf(false) }
    val isSaving by isSavingState
    val hasInteractedState = remember { mutableStateOf(false) }
    val hasInteracted by hasInteractedState
    val alarmListState = rememberLazyListState()

    // Clocks this session actually started.
    val openedClocks = remember { mutableSetOf<String>() }

    LaunchedEffect(Unit) {
        // Read family members once on the IO dispatcher.
        try {
            // On failure the list stays empty and the error is only logged, so the rest of the
            // dialog still works.
            familyMembers = withContext(Dispatchers.IO) { db.familyRingingDao().getAllFamilyMembersOnce() }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("CallAlarmManagerDialog", "The family list could not be read: ${e.message}")
        }
    }

    // Close the clocks this session still holds when the dialog leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Iterates over a copy, because openedClocks itself is handed to closeClock and may
            // change during the loop.
            openedClocks.toList().forEach { closeClock(openedClocks, context, it) }
        }
    }

    // Pay-As-You-Go Dynamic Consent Prompt & Clocking Link handler
    LaunchedEffect(tabMode) {
        // Restarts on every tab change; on the first run previousFeature is null, so nothing is
        // closed. CALL to VIDEO_ACTION closes SMART_CALL_INTERVENTION and then opens or asks
        // consent for VIDEO_ACTION_ALARM. STAFF to FAMILY maps both to the same tag, so no clock
        // is closed and openClock is called again for that tag.
        val featureName = tabFeatureTag(tabMode)
        val title = tabFeatureTitle(tabMode)
        val previousFeature = meteredTabMode?.let { tabFeatureTag(it) }
        meteredTabMode = tabMode

        // Switching tabs while metered ends the previous feature's clock first,
        // so the two clocks do not run together.
        if (previousFeature != null && previousFeature != featureName) {
            closeClock(openedClocks, context, previousFeature)
        }

        // Without stored consent no clock opens here; the consent dialog's confirm opens it
        // instead.
        if (!FeatureUsageTracker.hasUserConsented(context, featureName)) {
            pendingConsent = Pair(featureName, title)
        } else {
            openClock(context, openedClocks, featureName, "$title Active Session")
        }
    }

    LaunchedEffect(alarmListState) {
        snapshotFlow { alarmListState.firstVisibleItemIndex }
            .collect(HasInteractedCollector(hasInteractedState))
    }

    // Auto-dismiss is armed only while there has been no interaction, no editor is open and no
    // consent prompt is showing. The returned callback serves as both the dialog's dismiss request
    // and the content's dismiss action.
    val dismiss = rememberAutoDismissSignal(
        !hasInteracted && editingAlarm == null && pendingConsent == null,
        2000L,
        onDismiss
    )
    val isCall = tabMode == "CALL"

    // Recomputed only when the Room rows or the pending list change. Rows are ordered by minute of
    // day, so 7:30 (450) sorts before 8:05 (485), and sortedBy keeps ties in their merged order.
    val visibleAlarms = remember(alarms, pendingAlarms) {
        AlarmSaveState.visible(alarms, pendingAlarms, { it.id }, { it.createdAt })
            .sortedBy { it.hour * 60 + it.minute }
    }

    // Drop pending entries once Room has settled them.
    LaunchedEffect(alarms) {
        // Writes only when the count changed, so a Room emission that settles nothing leaves the
        // pending state untouched.
        val settled = AlarmSaveState.settled(alarms, pendingAlarms, { it.id }, { it.createdAt })
        if (settled.size != pendingAlarms.size) {
            pendingAlarms = settled
        }
    }

    // CALL needs both alarmType CALL and targetType SELF, so a CALL alarm aimed at a FAMILY_MEMBER
    // shows only under FAMILY. The legacy "MEME" type shares the meme tab, and any unlisted tab
    // falls through to VIDEO_ACTION.
    val filteredAlarms = remember(visibleAlarms, tabMode) {
        visibleAlarms.filter { alarm ->
            when (tabMode) {
                "MEME_VIDEO", "MEME" -> alarm.alarmType == "MEME_VIDEO" || alarm.alarmType == "MEME"
                "CALL" -> alarm.alarmType == "CALL" && alarm.targetType == "SELF"
                "STAFF" -> alarm.targetType == "STAFF_MEMBER" || alarm.alarmType == "STAFF_ASSIGNED"
                "FAMILY" -> alarm.targetType == "FAMILY_MEMBER" || alarm.alarmType == "FAMILY_REMOTE"
                else -> alarm.alarmType == "VIDEO_ACTION"
            }
        }
    }

    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Arguments are positional, so their order must match the content's parameters. Passing
        // the state holders lets a tab change made inside the content restart the metering effect
        // above.
        CallAlarmManagerDialogContent(
            showFilter,
            filteredAlarms,
            alarmListState,
            context,
            db,
            editingAlarmState,
            dismiss,
            tabModeState,
            isSelfSafe,
            isCall,
            isFamily,
            isStaffTab,
            hasInteractedState,
            isSavingState,
            familyMembersState,
            changeSeqState,
            pendingAlarmsState
        )
    }

    // The editor is shown whenever editingAlarm is non-null and closing it clears the field. The
    // save handler receives every shared holder plus openedClocks, so it can update busy,
    // sequence, pending and editor state together.
    editingAlarm?.let { entity ->
        AddOrEditSmartAlarmDialog(
            entity = entity,
            isSaving = isSaving,
            tab = tabMode,
            busy = isBusy,
            onDismiss = { editingAlarm = null },
            onSave = { alarm ->
                onAlarmSaved(context, isBusyState, changeSeqState, pendingAlarmsState, editingAlarmState, scope, db, openedClocks, alarm)
            }
        )
    }

    pendingConsent?.let { (featureName, title) ->
        val meta = FeatureUsageTracker.getMetadata(featureName)
        // A positive rate shows as "₹<rate> / min"; a zero or negative rate falls back to
        // OneShotAction's short price text.
        val priceLabel = FeatureUsageTracker.getRate(featureName).let {
            if (it > 0) "₹${FeatureUsageTracker.formatRate(it)} / min" else OneShotAction.shortPrice(featureName)
        }
        val desc = "You are activating $title. This feature uses real-time hardware compute metering."
        
        // Confirm stores consent, opens the clock and then moves to the feature's tab.
        // SMART_CALL_INTERVENTION maps to CALL, so confirming on STAFF or FAMILY switches to CALL;
        // that restarts the tab effect, which now finds consent and calls openClock for the same
        // tag again. Confirming on VIDEO_ACTION leaves the tab unchanged, so the effect does not
        // rerun.
        PayAsYouGoConsentDialog(
            featureTitle = title,
            priceLabel = priceLabel,
            description = desc,
            onConfirm = {
                FeatureUsageTracker.setUserConsent(context, featureName, true)
                openClock(context, openedClocks, featureName, "$title Consented & Active")
                when (featureName) {
                    "VIDEO_ACTION_ALARM" -> tabMode = "VIDEO_ACTION"
                    "MEME_VIDEO_ALARM" -> tabMode = "MEME_VIDEO"
                    else -> tabMode = "CALL"
                }
                pendingConsent = null
                TronConsoleNotifier.notify(context, "✅ $title is switched on")
            },
            onDismiss = { pendingConsent = null }
        )
    }
}

/**
 * Ignores the emitted index and only ever sets the flag to true; nothing here resets it.
 */
private class HasInteractedCollector(
    private val hasInteracted: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        hasInteracted.value = true
    }
}

/**
 * STAFF, FAMILY and any unknown tab share the call tag, so switching among them never closes a
 * clock.
 */
private fun tabFeatureTag(tab: String): String = when (tab) {
    "VIDEO_ACTION" -> "VIDEO_ACTION_ALARM"
    "MEME_VIDEO" -> "MEME_VIDEO_ALARM"
    else -> "SMART_CALL_INTERVENTION" // CALL, STAFF, FAMILY
}

/**
 * Mirrors tabFeatureTag branch for branch, so each tag always pairs with the same title.
 */
private fun tabFeatureTitle(tab: String): String = when (tab) {
    "VIDEO_ACTION" -> "Clock #3 · Video Alarm"
    "MEME_VIDEO" -> "Clock #2 · Meme Video Alarm"
    else -> "Clock #1 · Audio Call Alarm"
}

/**
 * Four columns weighted 1 : 0.8 : 0.8 : 1. The currency symbol is put directly in front of the
 * formatted cost with no space.
 */
@Composable
private fun ClockAuditRow(
    tag: String,
    currency: String,
    mins: Int,
    elapsedSec: Int,
    cost: Double
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(androidx.compose.material3.MaterialTheme.colorScheme.background.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(vertical = 6.dp, horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = tag,
            modifier = Modifier.weight(1f),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = "${CallAlarmPure.minutesShort(mins)} active",
            modifier = Modifier.weight(0.8f),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = CallAlarmPure.minutesSeconds(elapsedSec),
            modifier = Modifier.weight(0.8f),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
        )
        Text(
            text = "$currency${CallAlarmPure.money(cost)}",
            modifier = Modifier.weight(1f),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
            textAlign = androidx.compose.ui.text.style.TextAlign.End
        )
    }
}
