/*
 * After an alarm is saved for a member, optionally opens a messaging app to tell them, then passes
 * the saved alarm to the callback. It reads the form's Compose state and changes none of it.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.model.CallAlarmEntity

internal fun sendMemberAlarmMessage(
    context: Context,
    onAlarmCreated: ((com.example.data.model.CallAlarmEntity) -> Unit)?,
    finalAlarm: CallAlarmEntity,
    notifyMemberViaSms: MutableState<Boolean>,
    memberPhoneInput: MutableState<String>,
    activityTitle: MutableState<String>,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState,
    selectedRepeatType: MutableState<String>,
    memberNameInput: MutableState<String>
) {
    // The message is built from the form's current values.
    if (notifyMemberViaSms.value && memberPhoneInput.value.isNotBlank()) {
        try {
            // Keeps only digits and plus signs for the link, e.g. "+1 (555) 010-2000" becomes
            // "+15550102000".
            val cleanPhone = memberPhoneInput.value.replace("[^0-9+]".toRegex(), "")
            val alarmName = activityTitle.value
            val timeText = formatAlarmTime(selectedHour.intValue, selectedMinute.intValue)
            val repeatText = selectedRepeatType.value.lowercase()
            
            val messageStr = "⏰ WhoCaller Reminder: Scheduled \"$alarmName\" for you at $timeText ($repeatText)."
            
            // The message is URI-encoded so quotes, spaces and the emoji survive as a query
            // parameter.
            val whatsappUri = android.net.Uri.parse("https://api.whatsapp.com/send?phone=$cleanPhone&text=${android.net.Uri.encode(messageStr)}")
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, whatsappUri)
            // NEW_TASK lets startActivity work when context is not an Activity.
            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure to open the WhatsApp link falls back to an SMS compose screen, which
            // uses the raw phone input and omits the repeat text.
            try {
                val smsUri = android.net.Uri.parse("smsto:${memberPhoneInput.value}")
                val smsIntent = android.content.Intent(android.content.Intent.ACTION_SENDTO, smsUri)
                smsIntent.putExtra("sms_body", "⏰ WhoCaller Reminder: Scheduled \"${activityTitle.value}\" for you at ${formatAlarmTime(selectedHour.intValue, selectedMinute.intValue)}.")
                smsIntent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(smsIntent)
            } catch (e2: Exception) {
                // If neither app opens, the user is only told, and the alarm stays saved.
                TronConsoleNotifier.notify(context, "We could not open a message app for ${memberNameInput.value}. The alarm is still set on their phone.")
            }
        }
    }
    
    // Runs whether or not a message was sent, so the caller always receives the saved alarm.
    onAlarmCreated?.invoke(finalAlarm)
}
