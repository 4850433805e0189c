/*
 * Shows the add/edit dialog for a smart alarm. It seeds saveable UI state from the given
 * CallAlarmEntity, loads family members and staff devices in the background, and derives which
 * alarm category is active. Everything is then handed to SmartAlarmDialogContent inside a Dialog.
 * The state holders are passed by reference, so the content edits them in place and builds the
 * entity it gives to onSave. Dismissal goes through a single auto-dismiss callback that is gated
 * by hasDismissed.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.ParentalPreferencesRepository
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Tag used for the SafeLog warnings emitted when a list fails to load.
 */
private const val TAG = "CallAlarmManagerDialog"

/**
 * When forcedAlarmType is non-null, it replaces initialAlarm.alarmType both for the alarmType
 * state and for the target-type mapping below.
 */
@Composable
fun AddOrEditSmartAlarmDialog(
    initialAlarm: CallAlarmEntity,
    isEditing: Boolean,
    forcedAlarmType: String? = null,
    isSubCaregiver: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (CallAlarmEntity) -> Unit
) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The database handle is obtained once per composition and is given the composition's
    // coroutine scope.
    val db = androidx.compose.runtime.remember { com.example.data.db.WhoCallerDatabase.getDatabase(context, scope) }
    val effectiveAlarmType = forcedAlarmType ?: initialAlarm.alarmType
    
    // Keyed on effectiveAlarmType, so a different forced type resets this value. The other
    // saveable fields are unkeyed and keep their first values even if initialAlarm changes later.
    val alarmType = rememberSaveable(effectiveAlarmType) { mutableStateOf(effectiveAlarmType) }
    val actionType = rememberSaveable { mutableStateOf(initialAlarm.actionType) }
    // Stored durations below 5 are raised to 5, for example 0 becomes 5, while 30 stays 30.
    val targetDurationSec = rememberSaveable { mutableIntStateOf(initialAlarm.targetDurationSec.coerceAtLeast(5)) }
    val failsafeEnabled = rememberSaveable { mutableStateOf(initialAlarm.failsafeEnabled) }

    val title = rememberSaveable { mutableStateOf(initialAlarm.title) }
    val contactName = rememberSaveable { mutableStateOf(initialAlarm.contactName) }
    val targetPhone = rememberSaveable { mutableStateOf(initialAlarm.targetPhone) }

    val hour = rememberSaveable { mutableIntStateOf(initialAlarm.hour) }
    val minute = rememberSaveable { mutableIntStateOf(initialAlarm.minute) }
    val lookbackHours = rememberSaveable { mutableIntStateOf(initialAlarm.lookbackHours) }
    val repeatType = rememberSaveable { mutableStateOf(initialAlarm.repeatType) }

    val referenceVideoPath = rememberSaveable { mutableStateOf(initialAlarm.referenceVideoPath) }
    val referenceMotionSignature = rememberSaveable { mutableStateOf(initialAlarm.referenceMotionSignature) }

    // Family and staff alarms always target a member of that group.
    val targetType = rememberSaveable {
        val mappedTargetType = when {
            // Family is tested before staff, so an alarm with type STAFF but targetType
            // FAMILY_MEMBER is mapped to FAMILY_MEMBER.
            effectiveAlarmType == "FAMILY" || effectiveAlarmType == "FAMILY_REMOTE" || initialAlarm.targetType == "FAMILY_MEMBER" -> "FAMILY_MEMBER"
            effectiveAlarmType == "STAFF" || effectiveAlarmType == "STAFF_ASSIGNED" || initialAlarm.targetType == "STAFF_MEMBER" -> "STAFF_MEMBER"
            else -> initialAlarm.targetType
        }
        mutableStateOf(mappedTargetType)
    }
    val targetDeviceId = rememberSaveable { mutableStateOf(initialAlarm.targetDeviceId) }
    val targetRecipientName = rememberSaveable { mutableStateOf(initialAlarm.targetRecipientName) }
    val taskNotes = rememberSaveable { mutableStateOf(initialAlarm.taskNotes) }
    val priority = rememberSaveable { mutableStateOf(initialAlarm.priority) }

    // These lists are plain remembered state rather than saveable, so they start empty and are
    // filled by the effect below.
    val familyMembers = remember { mutableStateOf<List<FamilyMemberEntity>>(emptyList()) }
    val staffDevices = remember { mutableStateOf<List<StaffDeviceEntity>>(emptyList()) }
    // Passed to the content as dismissed, and it also decides whether the auto-dismiss signal
    // stays armed.
    val hasDismissed = remember { mutableStateOf(false) }
    
    // Load the family and staff lists in the background; each failure is only logged.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        try {
            val repository = ParentalPreferencesRepository(context)
            // first() reads only the current session, so a later change of group code is not
            // picked up while the dialog is open.
            val session = repository.parentalSession.first()
            val activeGroupCode = session.groupCode
            
            val freshMembers = withContext(Dispatchers.IO) {
                loadFamilyMembers(activeGroupCode, db)
            }
            familyMembers.value = freshMembers
        } catch (e: Exception) {
            SafeLog.w(TAG, "The family list could not be read: " + e.message)
        }
        
        try {
            val freshStaff = withContext(Dispatchers.IO) {
                loadStaffDevices(db)
            }
            staffDevices.value = freshStaff
        } catch (e: Exception) {
            SafeLog.w(TAG, "The staff list could not be read: " + e.message)
        }
    }

    // These flags are recomputed on every recomposition from the live state, so edits made in the
    // content switch the layout. isFamily and isStaff are not mutually exclusive.
    val isFamily = alarmType.value == "FAMILY" || alarmType.value == "FAMILY_REMOTE" || targetType.value == "FAMILY_MEMBER"
    val isStaff = alarmType.value == "STAFF" || alarmType.value == "STAFF_ASSIGNED" || targetType.value == "STAFF_MEMBER"
    val isMeme = alarmType.value == "MEME_VIDEO" || alarmType.value == "MEME"
    val isVideoAction = alarmType.value == "VIDEO_ACTION"
    // True only when none of the four categories match, meaning the alarm type and target type hit
    // none of the strings above.
    val isNotVideoOrMeme = !(isFamily || isStaff || isMeme || isVideoAction)

    // The signal is armed only while hasDismissed is false. The same callback serves both the
    // dialog's dismiss request and the content's autoDismiss.
    val triggerDismiss = rememberAutoDismissSignal(!hasDismissed.value, 2000L, onDismiss)

    Dialog(onDismissRequest = triggerDismiss) {
        // Passing MutableState objects lets writes made in the content flow back into the flags
        // above. initialAlarm and isEditing are passed along unchanged.
        SmartAlarmDialogContent(
            s = forcedAlarmType,
            context = context,
            hour = hour,
            minute = minute,
            title = title,
            isFamily = isFamily,
            isStaff = isStaff,
            taskNotes = taskNotes,
            targetRecipientName = targetRecipientName,
            isMeme = isMeme,
            referenceVideoPath = referenceVideoPath,
            isNotVideoOrMeme = isNotVideoOrMeme,
            targetDurationSec = targetDurationSec,
            contactName = contactName,
            targetPhone = targetPhone,
            lookbackHours = lookbackHours,
            isSubCaregiver = isSubCaregiver,
            isVideoAction = isVideoAction,
            onSave = onSave,
            targetDeviceId = targetDeviceId,
            priority = priority,
            repeatType = repeatType,
            actionType = actionType,
            failsafeEnabled = failsafeEnabled,
            referenceMotionSignature = referenceMotionSignature,
            initialAlarm = initialAlarm,
            isEditing = isEditing,
            autoDismiss = triggerDismiss,
            alarmType = alarmType,
            targetType = targetType,
            dismissed = hasDismissed,
            familyMembers = familyMembers,
            staffDevices = staffDevices
        )
    }
}
