/*
 * Saving an edited alarm with its switch off takes its earlier schedule off the phone's alarm
 * service, so a stored disabled alarm no longer rings.
 */
package com.example.ui.screens

import android.app.AlarmManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.testutil.FreshInstall
import com.example.util.CallAlarmScheduler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateAlarmTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun savingAnAlarmSwitchedOffCancelsItsSchedule() {
        val db = WhoCallerDatabase.getDatabase(context)
        // A stored, scheduled alarm that the user edits.
        val stored = CallAlarmEntity(id = 42, title = "Morning walk", hour = 6, minute = 30, alarmType = "CALL")
        runBlocking { db.callAlarmDao().insertAlarm(stored) }
        CallAlarmScheduler.scheduleAlarm(context, stored)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val callAlarmsSet = {
            alarms.scheduledAlarms.count { shadowOf(it.operation).savedIntent.action == "com.example.ACTION_TRIGGER_CALL_ALARM" }
        }
        assertEquals(1, callAlarmsSet())

        // updateAlarm is private to its file, so the test calls it as the compiled method.
        val update = Class.forName("com.example.ui.screens.UpdateAlarmKt").getDeclaredMethod(
            "updateAlarm", WhoCallerDatabase::class.java, CallAlarmEntity::class.java, Context::class.java,
            MutableState::class.java, Continuation::class.java
        ).apply { isAccessible = true }
        val dialog = mutableStateOf<CallAlarmEntity?>(stored)
        runBlocking {
            suspendCoroutineUninterceptedOrReturn<Any?> { update.invoke(null, db, stored.copy(isEnabled = false), context, dialog, it) }
        }

        assertEquals(0, callAlarmsSet())
        assertEquals(false, runBlocking { db.callAlarmDao().getAlarmById(42) }?.isEnabled)
    }
}
