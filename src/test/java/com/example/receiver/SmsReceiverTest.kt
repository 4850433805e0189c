/*
 * An incoming SMS, as the radio hands it over (a GSM deliver PDU), is stored as an unread incoming
 * message and announced with a notification titled with its sender.
 */
package com.example.receiver

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.testutil.FreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
    }

    @Test
    fun incomingSmsIsStoredUnreadAndNotified() {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu("919876543210", "Meet at 5")))
                .putExtra("format", "3gpp")
        )
        shadowOf(Looper.getMainLooper()).idle()

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun smsNote() = manager.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "SMS from +919876543210" }
        val deadline = System.currentTimeMillis() + 10_000
        while (smsNote() == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Meet at 5", smsNote()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString())

        val stored = runBlocking { WhoCallerDatabase.getDatabase(app).smsDao().getMessagesPage(0, 50) }
            .single { it.address == "+919876543210" }
        assertEquals("+919876543210", stored.address)
        assertEquals("Meet at 5", stored.body)
        assertTrue(stored.isIncoming)
        assertFalse(stored.isRead)
    }

    /** A GSM SMS-DELIVER PDU from an international number, in the 7-bit default alphabet. */
    private fun deliverPdu(digits: String, text: String): ByteArray {
        val out = mutableListOf(0x00, 0x04, digits.length, 0x91)
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { out += "${it[1]}${it[0]}".toInt(16) }
        out += listOf(0x00, 0x00, 0x52, 0x10, 0x51, 0x21, 0x43, 0x00, 0x00, text.length)
        val packed = IntArray((text.length * 7 + 7) / 8)
        text.forEachIndexed { i, c ->
            val bit = i * 7
            packed[bit / 8] = packed[bit / 8] or ((c.code shl (bit % 8)) and 0xFF)
            if (bit % 8 > 1) packed[bit / 8 + 1] = packed[bit / 8 + 1] or (c.code shr (8 - bit % 8))
        }
        return (out + packed.toList()).map { it.toByte() }.toByteArray()
    }
}
