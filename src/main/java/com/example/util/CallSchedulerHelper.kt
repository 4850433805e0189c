/*
 * Registers an alarm from the member alarm sheet with the phone's own call-alarm machinery: the
 * values the sheet collected become a CallAlarmEntity, which is stored in the call_alarms table
 * and handed to CallAlarmScheduler under its new row id, so CallAlarmReceiver rings it and
 * rescheduleAllAlarms sets it again after a reboot.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CallSchedulerHelper {
    private const val TAG = "CallSchedulerHelper"

    /**
     * Stores and schedules one alarm at the hour and minute of [alarmTimeMillis]. [mediaTypeName]
     * is the alarm type CallAlarmActivity picks its screen by (CALL, MEME_VIDEO, VIDEO_ACTION …),
     * [category] the activity the person is asked to do, and [memeLink] the reel a meme alarm
     * plays. [isRecurringDaily] wins over [repeatOption]. [entryCode] has no field in the alarm row and is
     * not stored. Returns at once; the work runs on IO.
     */
    fun scheduleCall(
        context: Context,
        phoneNumber: String,
        mediaTypeName: String,
        alarmTimeMillis: Long,
        category: String,
        memeLink: String?,
        reminderText: String,
        targetName: String,
        entryCode: String,
        isRecurringDaily: Boolean,
        repeatOption: String,
    ) {
        val appContext = context.applicationContext
        val at = Calendar.getInstance().apply { timeInMillis = alarmTimeMillis }
        val alarm = CallAlarmEntity(
            title = reminderText,
            contactName = targetName,
            targetPhone = phoneNumber,
            hour = at.get(Calendar.HOUR_OF_DAY),
            minute = at.get(Calendar.MINUTE),
            repeatType = if (isRecurringDaily) "DAILY" else repeatOption,
            alarmType = mediaTypeName,
            actionType = category.ifBlank { "PRAYING" },
            referenceVideoPath = memeLink.orEmpty(),
            targetRecipientName = targetName,
        )
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                val id = WhoCallerDatabase.getDatabase(appContext, scope).callAlarmDao().insertAlarm(alarm)
                CallAlarmScheduler.scheduleAlarm(appContext, alarm.copy(id = id))
            } catch (e: Exception) {
                SafeLog.e(TAG, "The alarm could not be saved on this phone", e)
            }
        }
    }
}
