/*
 * A due one-time call alarm rings (its loud call notification is posted) and then switches itself
 * off, so it never rings twice.
 */
package com.example.receiver

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.testutil.FreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAlarmReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun dueOnceAlarmRingsAndSwitchesItselfOff() {
        val dao = WhoCallerDatabase.getDatabase(app).callAlarmDao()
        val id = runBlocking {
            dao.insertAlarm(CallAlarmEntity(title = "Call Mum", targetPhone = "+919876543210", hour = 7, minute = 0, repeatType = "ONCE"))
        }
        app.sendBroadcast(
            Intent(app, CallAlarmReceiver::class.java)
                .setAction("com.example.ACTION_TRIGGER_CALL_ALARM")
                .putExtra("alarm_id", id)
        )
        shadowOf(Looper.getMainLooper()).idle()

        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { dao.getAlarmById(id) }?.isEnabled != false && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(false, runBlocking { dao.getAlarmById(id) }?.isEnabled)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(manager.getNotification((3000 + id).toInt()))
    }
}
