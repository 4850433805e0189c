/*
 * The member alarm sheet's scheduling job: an alarm handed to CallSchedulerHelper is stored in the
 * call_alarms table with the sheet's values and set with the phone's alarm service.
 */
package com.example.util

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.testutil.FreshInstall
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallSchedulerHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun scheduledAlarmIsStoredAndSet() {
        val at = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 6)
            set(Calendar.MINUTE, 30)
        }.timeInMillis
        CallSchedulerHelper.scheduleCall(
            context, "+919876543210", "CALL", at, "", null, "Morning walk", "Ravi", "", true, "ONCE",
        )
        val dao = WhoCallerDatabase.getDatabase(context).callAlarmDao()
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { dao.getActiveAlarms() }.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val alarm = runBlocking { dao.getActiveAlarms() }.single()
        assertEquals(6, alarm.hour)
        assertEquals(30, alarm.minute)
        assertEquals("DAILY", alarm.repeatType)
        assertEquals("Morning walk", alarm.title)

        while (shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty() &&
            System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertNotNull(shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
