/*
 * Holds the one-line readers and writers for the alarm form's Compose state, plus two routines
 * that act on that state. The URL handler writes the raw input and may copy a trimmed web link
 * into the meme URL state. The save routine reads every field, picks the alarm and owner types
 * from the boolean flags, clears fields that don't belong to the chosen kind, and passes a copy of
 * the edited alarm to the caller. Both routines only read and write the state holders they are
 * given.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.StaffDeviceEntity
import com.example.util.AlarmSaveState
import com.example.util.PhoneNumberNormalizer

// State readers and writers for the smart alarm form and the save routine that builds the edited alarm.

private fun addOrEditTextInput(state: MutableState<String>): String = state.value

// A typed web link is copied into the meme URL; clearing the input also clears the meme URL when it follows the input.
private fun onAddOrEditUrlChanged(autoRemoteNameForMeme: Boolean, remoteNameEditedManually: MutableState<Boolean>, urlInputState: MutableState<String>, memeUrlState: MutableState<String>, nextUrl: String) {
    // The manual-edit flag is set on every change, including when the input is cleared.
    setAddOrEditFlag64(remoteNameEditedManually, true)
    setAddOrEditTextInput(urlInputState, nextUrl)
    val cleanUrl = nextUrl.trim()
    if (nextUrl.startsWith("http://", ignoreCase = true) || nextUrl.startsWith("https://", ignoreCase = true)) {
        setAddOrEditText36(memeUrlState, cleanUrl)
    } else if (nextUrl.isBlank() && autoRemoteNameForMeme) {
        setAddOrEditText36(memeUrlState, "")
    }
}

/**
 * The value comes first here, unlike the other setters, which take the state holder first.
 */
private fun setAddOrEditTextFromSave(value: String, state: MutableState<String>) { state.value = value }

private fun addOrEditFlag19(state: MutableState<Boolean>): Boolean = state.value
private fun setAddOrEditFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Builds the alarm from the form; fields that don't apply to the chosen alarm type are cleared.
private fun saveAddOrEditAlarm(canSave: Boolean, familyRemoteAlarm: Boolean, staffAssignedAlarm: Boolean, memeAlarm: Boolean, videoActionAlarm: Boolean, onSave: (CallAlarmEntity) -> Unit, phoneCallAlarm: Boolean, editingAlarm: CallAlarmEntity, nameState: MutableState<String>, ownerIdState: MutableState<String>, ownerNameState: MutableState<String>, ownerPhoneState: MutableState<String>, ownerEmailState: MutableState<String>, remoteNameState: MutableState<String>, phoneNumberState: MutableState<String>, hourState: MutableIntState, minuteState: MutableIntState, repeatDaysState: MutableState<String>, snoozeState: MutableIntState, videoUrlState: MutableState<String>, videoStartState: MutableIntState, videoLoopState: MutableState<Boolean>, filmUrlState: MutableState<String>, actionUrlState: MutableState<String>) {
    // When canSave is false, nothing is read and onSave is never called.
    if (!canSave) return
    // The first true flag wins. If familyRemoteAlarm and memeAlarm are both true, the type is
    // "FAMILY_REMOTE".
    val callType = when {
        familyRemoteAlarm -> "FAMILY_REMOTE"
        staffAssignedAlarm -> "STAFF_ASSIGNED"
        memeAlarm -> "MEME_VIDEO"
        videoActionAlarm -> "VIDEO_ACTION"
        else -> "CALL"
    }
    // Meme, video-action and plain call alarms all fall through to "SELF".
    val ownerType = when {
        familyRemoteAlarm -> "FAMILY_MEMBER"
        staffAssignedAlarm -> "STAFF_MEMBER"
        else -> "SELF"
    }
    val name = addOrEditText14(nameState).trim()
    // Owner ID and email are passed on untrimmed, while owner name and phone are trimmed.
    val ownerId = addOrEditText44(ownerIdState)
    val ownerName = addOrEditText47(ownerNameState).trim()
    val ownerPhone = addOrEditText50(ownerPhoneState).trim()
    val ownerEmail = addOrEditText53(ownerEmailState)
    val remoteName: String
    val phoneNumber: String
    // phoneCallAlarm is a separate flag from the chosen type. It alone decides whether the number
    // is normalized and whether the remote name is kept. Otherwise the number is only trimmed and
    // the remote name becomes empty.
    if (phoneCallAlarm) {
        remoteName = addOrEditText17(remoteNameState).trim()
        phoneNumber = PhoneNumberNormalizer.normalize(addOrEditText20(phoneNumberState).trim())
    } else {
        phoneNumber = addOrEditText20(phoneNumberState).trim()
        remoteName = ""
    }
    // copy keeps every field of editingAlarm that is not listed, and saving always re-enables the
    // alarm. The video fields follow videoActionAlarm, not the chosen type. With familyRemoteAlarm
    // and videoActionAlarm both true, the type is "FAMILY_REMOTE", yet videoUrl, videoStart,
    // videoLoop and actionUrl are still kept. Snooze becomes 0 unless it is a phone call alarm.
    onSave(editingAlarm.copy(
        name = name,
        remoteName = remoteName,
        phoneNumber = phoneNumber,
        hour = addOrEditInt23(hourState),
        minute = addOrEditInt26(minuteState),
        repeatDays = addOrEditText32(repeatDaysState),
        snoozeMinutes = if (phoneCallAlarm) addOrEditInt29(snoozeState) else 0,
        enabled = true,
        type = callType,
        videoUrl = if (videoActionAlarm) addOrEditText5(videoUrlState) else "",
        videoStart = if (videoActionAlarm) addOrEditInt8(videoStartState) else 0,
        videoLoop = if (videoActionAlarm) addOrEditFlag11(videoLoopState) else false,
        filmUrl = if (memeAlarm) addOrEditText35(filmUrlState) else "",
        actionUrl = if (videoActionAlarm) addOrEditText38(actionUrlState) else "",
        ownerType = ownerType,
        ownerId = ownerId,
        ownerName = ownerName,
        ownerPhone = ownerPhone,
        ownerEmail = ownerEmail
    ))
}
/**
 * Reading .value during composition subscribes the caller to later list changes.
 */
private fun readCallAlarms(state: State<List<CallAlarmEntity>>): List<CallAlarmEntity> = state.value

/**
 * This setter is internal, so other files in the module can replace the pending-save list. It
 * swaps the whole list rather than editing it in place.
 */
internal fun setPendingAlarmSaves(state: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>, value: List<AlarmSaveState.Pending<CallAlarmEntity>>) { state.value = value }
private fun setManagerFamilyMembers(state: MutableState<List<FamilyMemberEntity>>, value: List<FamilyMemberEntity>) { state.value = value }
private fun setManagerText17(state: MutableState<String>, value: String) { state.value = value }
private fun setManagerPair(state: MutableState<Pair<String, String>>, value: Pair<String, String>) { state.value = value }
private fun setManagerText23(state: MutableState<String>, value: String) { state.value = value }
/**
 * Null is an accepted value here.
 */
internal fun setManagerEntity(state: MutableState<CallAlarmEntity?>, value: CallAlarmEntity?) { state.value = value }

private fun setAddOrEditTextInput(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText3(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText6(state: MutableState<String>, value: String) { state.value = value }
/**
 * Integer fields are written through intValue, which avoids boxing.
 */
private fun setAddOrEditInt9(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditText15(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText18(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText21(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditInt24(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditInt27(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditInt30(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditText33(state: MutableState<String>, value: String) { state.value = value }
/**
 * The URL handler uses this setter to write the meme URL.
 */
private fun setAddOrEditText36(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText39(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText42(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText45(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText48(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText51(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText54(state: MutableState<String>, value: String) { state.value = value }
/**
 * The family member and staff device lists are replaced as whole lists.
 */
private fun setAddOrEditFamilyMembers(state: MutableState<List<FamilyMemberEntity>>, value: List<FamilyMemberEntity>) { state.value = value }
private fun setAddOrEditStaffDevices(state: MutableState<List<StaffDeviceEntity>>, value: List<StaffDeviceEntity>) { state.value = value }
