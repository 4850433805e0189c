/*
 * Runs a test alarm on demand. It packs the alarm's fields into an explicit intent aimed at
 * CallAlarmReceiver and broadcasts it. Nothing is scheduled or stored, so the alarm's saved data
 * is left as it was.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent

import com.example.data.model.CallAlarmEntity
import com.example.receiver.CallAlarmReceiver
import com.example.ui.components.TronConsoleNotifier

internal class TriggerTestAlarmAlt(private val context: Context, private val alarm: CallAlarmEntity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, CallAlarmReceiver::class.java).apply {
            action = "com.example.ACTION_TRIGGER_CALL_ALARM"
            // Each extra key is a plain string. The receiving side gets a value only under exactly
            // this spelling, and target_duration_sec keeps whatever type targetDurationSec has.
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
        // The notice follows the send but does not confirm that the receiver has handled the
        // intent.
        context.sendBroadcast(intent)
        TronConsoleNotifier.notify(context, "Testing alarm trigger...")
    }
}
