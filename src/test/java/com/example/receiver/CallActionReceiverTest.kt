package com.example.receiver

import android.content.Context
import android.content.Intent
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.example.CallManager
import com.example.testutil.TestCalls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallActionReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun notificationActionsReachTheCall() {
        val call = TestCalls.call("+15555550103", Call.STATE_ACTIVE)
        CallManager.addCall(call)
        TestCalls.requests.clear()

        listOf(
            CallActionReceiver.ACTION_HOLD_CALL,
            CallActionReceiver.ACTION_UNHOLD_CALL,
            CallActionReceiver.ACTION_HANG_UP,
        ).forEach { CallActionReceiver().onReceive(context, Intent(it)) }

        assertEquals(listOf("holdCall", "unholdCall", "disconnectCall"), TestCalls.requests.filter { it.endsWith("Call") })
    }
}
