package com.example.receiver

import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import androidx.test.core.app.ApplicationProvider
import com.example.CallManager
import com.example.WhoCallerInCallService
import com.example.testutil.TestCalls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallActionReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun notificationActionsReachTheCall() {
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        val call = TestCalls.call("+15555550103", Call.STATE_ACTIVE)
        CallManager.addCall(call)
        TestCalls.requests.clear()

        listOf(
            CallActionReceiver.ACTION_ANSWER_CALL,
            CallActionReceiver.ACTION_TOGGLE_MUTE,
            CallActionReceiver.ACTION_TOGGLE_SPEAKER,
            CallActionReceiver.ACTION_HOLD_CALL,
            CallActionReceiver.ACTION_UNHOLD_CALL,
            CallActionReceiver.ACTION_HANG_UP,
        ).forEach { CallActionReceiver().onReceive(context, Intent(it)) }

        // Hanging up ends the front call and then every live call, so the one call is asked twice.
        assertEquals(
            listOf("answerCall", "holdCall", "unholdCall", "disconnectCall"),
            TestCalls.requests.filter { it.endsWith("Call") }.distinct(),
        )
        assertTrue(service.callAudioState.isMuted)
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
    }
}
