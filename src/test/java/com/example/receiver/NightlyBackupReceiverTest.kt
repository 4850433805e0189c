/*
 * Nightly backup alarm: when the 02:00 alarm fires, the receiver hands the upload to WorkManager
 * and arms the next 02:00 alarm.
 */
package com.example.receiver

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.testutil.FreshInstall
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NightlyBackupReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarmIntent = Intent(app, NightlyBackupReceiver::class.java).setAction("com.whocaller.action.NIGHTLY_CLOUD_BACKUP")

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun firedAlarmEnqueuesUploadAndArmsNextRun() {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        alarms.cancel(PendingIntent.getBroadcast(app, 4202, alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        fun nightly() = shadowOf(alarms).scheduledAlarms.filter { alarm -> alarm.operation?.let { shadowOf(it).savedIntent.action } == alarmIntent.action }
        assertTrue(nightly().isEmpty())

        app.sendBroadcast(alarmIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val deadline = System.currentTimeMillis() + 10_000
        fun enqueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("whocaller_nightly_cloud_backup").get()
        while ((enqueued().isEmpty() || nightly().isEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(enqueued().isNotEmpty())
        val next = Calendar.getInstance().apply { timeInMillis = nightly().single().triggerAtTime }
        assertEquals(2, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, next.get(Calendar.MINUTE))
        assertTrue(next.timeInMillis > System.currentTimeMillis())
    }
}
