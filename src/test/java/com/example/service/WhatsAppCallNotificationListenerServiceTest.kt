/*
 * WhatsApp's call notices, as the notification listener receives them, become the call log that
 * WhatsAppCallTracker reads: a ringing call that then shows up as missed is one MISSED call.
 */
package com.example.service

import android.app.Application
import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.example.util.WhatsAppCallTracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhatsAppCallNotificationListenerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun aRingingCallThatIsMissedIsLoggedOnceAsMissed() {
        val service = Robolectric.buildService(WhatsAppCallNotificationListenerService::class.java).create().get()
        service.onListenerConnected()
        val rangAt = System.currentTimeMillis() - 30_000

        service.onNotificationPosted(notice(1, "Asha Rao", "Incoming voice call", Notification.CATEGORY_CALL, rangAt))
        service.onNotificationPosted(notice(2, "Asha Rao", "Missed voice call", Notification.CATEGORY_MISSED_CALL, rangAt + 25_000))

        val deadline = System.currentTimeMillis() + 10_000
        var calls = runBlocking { WhatsAppCallTracker.recentCalls(10) }
        while (calls.firstOrNull()?.callType != "MISSED" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            calls = runBlocking { WhatsAppCallTracker.recentCalls(10) }
        }
        val call = calls.single()
        assertEquals("Asha Rao", call.callerName)
        assertEquals("MISSED", call.callType)
        assertEquals(rangAt, call.timestamp)
        assertEquals("whatsapp", call.channel)
    }

    @Test
    fun aChatMessageThatMentionsAMissedCallLogsNoCall() {
        // A database of its own, so no other test's calls are seen here nor these calls there.
        FreshInstall.closeDatabase()
        val service = Robolectric.buildService(WhatsAppCallNotificationListenerService::class.java).create().get()
        service.onListenerConnected()
        val now = System.currentTimeMillis()

        service.onNotificationPosted(notice(1, "Asha Rao", "Sorry about the missed call", Notification.CATEGORY_MESSAGE, now - 5_000))
        // Notices are handled in order, so once this ring is logged the message has been handled.
        service.onNotificationPosted(notice(2, "Ravi Kumar", "Incoming voice call", Notification.CATEGORY_CALL, now))

        val deadline = System.currentTimeMillis() + 10_000
        var calls = runBlocking { WhatsAppCallTracker.recentCalls(10) }
        while (calls.none { it.callerName == "Ravi Kumar" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            calls = runBlocking { WhatsAppCallTracker.recentCalls(10) }
        }
        FreshInstall.closeDatabase()
        assertEquals(listOf("Ravi Kumar"), calls.map { it.callerName })
    }

    private fun notice(id: Int, title: String, text: String, category: String, postTime: Long): StatusBarNotification {
        val notification = Notification.Builder(app, "calls")
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(category)
            .build()
        return StatusBarNotification(
            "com.whatsapp", "com.whatsapp", id, null, 10_001, 0, notification, Process.myUserHandle(), null, postTime,
        )
    }
}
