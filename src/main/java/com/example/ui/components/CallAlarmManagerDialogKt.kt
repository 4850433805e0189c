/*
 * Provides thin accessors over Compose MutableState holders, maps a tab string to a feature tag
 * and a display title, and starts or stops a usage meter per tag. openClock and closeClock share
 * the caller-owned meterStarted set. openClock records a tag only after starting its meter.
 * closeClock stops a meter only for a tag it finds and removes from that set, so a meter it did
 * not start is never stopped here.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.util.AlarmSaveState
import com.example.util.FeatureUsageTracker
import kotlin.Pair

// State readers and writers, tab label helpers and feature meter helpers used by the call alarm manager dialog.
fun readPendingAlarms(state: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>): List<AlarmSaveState.Pending<CallAlarmEntity>> = state.value
/**
 * Each accessor goes straight through value, so a write is seen by any composable that reads the
 * same holder.
 */
fun readSelectedTimeMillis(state: MutableState<Long>): Long = state.value
fun writeSelectedTimeMillis(state: MutableState<Long>, value: Long) { state.value = value }
fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun readFamilyMembers(state: MutableState<List<FamilyMemberEntity>>): List<FamilyMemberEntity> = state.value
private fun readInput(state: MutableState<String>): String = state.value
private fun readPendingPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun readSelectedTab(state: MutableState<String>): String = state.value
private fun readSelectedAlarm(state: MutableState<CallAlarmEntity?>): CallAlarmEntity? = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Unknown tabs, including an empty string, fall to the video action tag, and "MEME" and
 * "MEME_VIDEO" share a tag, so tabFeatureTag("MEME") gives "MEME_VIDEO_ALARM".
 */
private fun tabFeatureTag(tab: String): String {
    return when (tab) {
        "CALL"    -> "SMART_CALL_ALARM"
        "MEME",
        "MEME_VIDEO" -> "MEME_VIDEO_ALARM"
        "STAFF"   -> "STAFF_MEMBER_SEAT"
        "FAMILY"  -> "FAMILY_MEMBER_WARD"
        else -> "VIDEO_ACTION_ALARM"
    }
}

/**
 * Mirrors tabFeatureTag branch for branch so each tag keeps its title, and both must change
 * together.
 */
private fun tabFeatureTitle(tab: String): String {
    return when (tab) {
        "CALL"    -> "Smart Call Wake-up Alarms"
        "MEME",
        "MEME_VIDEO" -> "Meme Video Wake-up Alarms"
        "STAFF"   -> "Staff Assigned Alarms"
        "FAMILY"  -> "Nimbus Family Alarms AI"
        else -> "Video Action Alarms & Motion Verification"
    }
}

fun openClock(context: android.content.Context, meterStarted: MutableSet<String>, featureTag: String, title: String) {
    // When the tracker already reports the tag as running, nothing is started or recorded, so a
    // repeated call with the same tag does nothing.
    if (FeatureUsageTracker.isFeatureRunning(featureTag)) return
    FeatureUsageTracker.startLocalMeter(context, featureTag, title)
    meterStarted.add(featureTag)
}

fun closeClock(meterStarted: MutableSet<String>, context: android.content.Context, featureTag: String) {
    // remove returns true only when the tag was present, so repeated closes stop the meter at most
    // once.
    if (meterStarted.remove(featureTag)) {
        FeatureUsageTracker.stopLocalMeter(context, featureTag)
    }
}
