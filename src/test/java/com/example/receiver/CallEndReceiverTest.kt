/*
 * Phone-state fallback: a call placed and ended through another dialer (OFFHOOK, then IDLE, while
 * the app holds no call) is written to the call log as an outgoing call to that number.
 */
package com.example.receiver

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.example.CallManager
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallType
import com.example.testutil.FreshInstall
import com.example.util.CallLogOrdering
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallEndReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val phone = "+919812345670"

    @Before
    fun setUp() {
        FreshInstall.reset()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        CallManager.clearActiveCaller()
    }

    @Test
    fun offhookThenIdleWritesOutgoingCall() {
        val startedAt = System.currentTimeMillis()
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE)

        val dao = WhoCallerDatabase.getDatabase(app).callLogDao()
        fun rows() = runBlocking { dao.getCallLogsForPhonesBetween(CallLogOrdering.phoneSpellings(phone), startedAt - 1_000, System.currentTimeMillis() + 1_000) }
        val deadline = System.currentTimeMillis() + 10_000
        while (rows().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(CallType.OUTGOING, rows().single().callType)
    }

    private fun phoneState(deviceState: Int, extraState: String) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(deviceState)
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phone)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }
}
