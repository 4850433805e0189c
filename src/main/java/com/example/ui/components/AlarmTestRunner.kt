/*
 * Loads the stored alarm off the main thread and picks a test notice from whether it exists, its
 * enabled flag, and the notification and full-screen permissions. It then rings the alarm and
 * shows that notice on the main thread.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmTrigger
import com.example.util.AlarmTriggerPolicy
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the saved alarm, rings it as a test and shows the matching notice.
internal class AlarmTestRunner(
    private val context: Context,
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
) {
    suspend fun run() {
        val liveAlarm = try {
            withContext(Dispatchers.IO) { StoredAlarmLoader(alarm, db).load() }
        } catch (e: Exception) {
            SafeLog.e("CallAlarmManagerDialog", "Could not read the alarm before the test: ${e.message}")
            null
        }

        val notice = AlarmTriggerPolicy.testNotice(
            liveAlarm != null,
            liveAlarm?.isEnabled == true,
            AlarmTrigger.notificationsAllowed(context),
            AlarmTrigger.fullScreenAllowed(context),
        )

        // Falls back to the alarm on screen when the stored one could not be read.
        AlarmTrigger.ring(context, liveAlarm ?: alarm, true)

        withContext(Dispatchers.Main) {
            showTestNotice(context, notice)
        }
    }
}
