/*
 * Fires an alarm at once for testing. It sends an explicit broadcast to CallAlarmReceiver and
 * skips the scheduler and the database, so the alarm's saved state stays unchanged.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent

import com.example.data.model.CallAlarmEntity
import com.example.receiver.CallAlarmReceiver
import com.example.ui.components.TronConsoleNotifier

internal class TriggerTestAlarm(private val context: Context, private val alarm: CallAlarmEntity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, CallAlarmReceiver::class.java).apply {
            // The receiver sees this action string, and each field under its own extra key. A
            // renamed key reaches the reader only if that side uses the same name.
            action = "com.example.ACTION_TRIGGER_CALL_ALARM"
            putExtra("alarm_id", alarm.id)
            putExtra("alarm_title", alarm.title)
            putExtra("alarm_type", alarm.alarmType)
            putExtra("target_type", alarm.targetType)
            putExtra("target_recipient_name", alarm.targetRecipientName)
            putExtra("task_notes", alarm.taskNotes)
            putExtra("contact_name", alarm.contactName)
            putExtra("target_phone", alarm.targetPhone)
            putExtra("reference_video_path", alarm.referenceVideoPath)
            putExtra("action_type", alarm.actionType)
            putExtra("target_duration_sec", alarm.targetDurationSec)
        }
        // The broadcast goes out before the notice is shown, and the call does not wait for the
        // receiver to finish.
        context.sendBroadcast(intent)
        TronConsoleNotifier.notify(context, "Testing alarm trigger...")
    }
}
