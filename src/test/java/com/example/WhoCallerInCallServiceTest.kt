package com.example

import android.content.Intent
import android.os.Looper
import android.telecom.Call
import com.example.testutil.TestCalls
import com.example.util.FastCacheManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowService

@RunWith(RobolectricTestRunner::class)
class WhoCallerInCallServiceTest {

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun incomingCallReachesCallManagerAndOpensTheCallScreen() {
        FastCacheManager.putFastName("+15555550101", "Lena Patel")
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        val call = TestCalls.call("+15555550101", Call.STATE_RINGING)

        service.onCallAdded(call)

        assertTrue(call in CallManager.callsList.value)
        assertEquals("+15555550101", CallManager.activeCallerPhone.value)
        val screen = nextStartedActivity(shadowOf(service))
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        assertEquals("+15555550101", screen.getStringExtra("caller_phone"))
        assertEquals("Lena Patel", screen.getStringExtra("caller_name"))
        assertEquals("INCOMING", screen.getStringExtra("call_type"))
        assertFalse(screen.getBooleanExtra("is_waiting", true))

        service.onCallRemoved(call)
        assertFalse(call in CallManager.callsList.value)
    }

    @Test
    fun aBlockedCallerIsRejected() {
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        val call = TestCalls.call("+15555550199", Call.STATE_RINGING)
        TestCalls.requests.clear()

        service.rejectBlockedCall(call, "+15555550199", "Spammer", "User Blocked")

        assertTrue("rejectCall" in TestCalls.requests)
    }

    /** The screen is opened from a coroutine once the block decision is in, so this waits a little. */
    private fun nextStartedActivity(shadow: ShadowService): Intent {
        val deadline = System.currentTimeMillis() + 5_000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadow.nextStartedActivity
            if (started == null) Thread.sleep(20)
        }
        assertNotNull("no activity was started", started)
        return started!!
    }
}
