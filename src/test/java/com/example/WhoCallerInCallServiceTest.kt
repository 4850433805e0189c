package com.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.testutil.FreshInstall
import com.example.testutil.TestCalls
import com.example.util.FastCacheManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowService

@RunWith(RobolectricTestRunner::class)
class WhoCallerInCallServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val services = mutableListOf<WhoCallerInCallService>()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @After
    fun tearDown() {
        // Each service finishes the call work it began, so no late row or notice lands in the next test.
        val deadline = System.currentTimeMillis() + 5_000
        while (services.any { it.serviceScope.coroutineContext[Job]!!.children.any { job -> job.isActive } } &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        CallManager.clear()
    }

    private fun startService() =
        Robolectric.buildService(WhoCallerInCallService::class.java).create().get().also { services += it }

    @Test
    fun incomingCallReachesCallManagerAndOpensTheCallScreen() {
        runBlocking { WhoCallerDatabase.getDatabase(context).callerDao().insertCaller(CallerEntity(phone = "+15555550101", name = "Lena Patel")) }
        val service = startService()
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
    fun aBlockedCallerIsRejectedAndLogged() {
        val service = startService()
        val call = TestCalls.call("+15555550199", Call.STATE_RINGING)
        TestCalls.requests.clear()

        service.rejectBlockedCall(call, "+15555550199", "Spammer", "User Blocked")

        assertTrue("rejectCallWithReason" in TestCalls.requests)
        val logged = awaitCallLog { it.phone == "+15555550199" }
        assertEquals(CallType.BLOCKED, logged.callType)
        assertEquals("User Blocked", logged.spamCategory)
    }

    @Test
    fun aRemovedUnansweredCallIsLoggedAsMissedWithItsNotification() {
        FastCacheManager.putFastName("+15555550104", "Omar Haddad")
        val service = startService()

        service.onCallRemoved(TestCalls.call("+15555550104", Call.STATE_DISCONNECTED))

        assertEquals(CallType.MISSED, awaitCallLog { it.phone == "+15555550104" }.callType)
        // The app's start also puts up its quick dialer bar; only missed-call notices count here.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun missed() = notifications.allNotifications.filter { it.category == Notification.CATEGORY_MISSED_CALL }
        val deadline = System.currentTimeMillis() + 5_000
        while (missed().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Missed Call from Omar Haddad", missed().single().extras.getCharSequence("android.title").toString())
    }

    /** Call history is written from a coroutine, so this waits a little for the row. */
    private fun awaitCallLog(match: (CallLogEntity) -> Boolean): CallLogEntity {
        val dao = WhoCallerDatabase.getDatabase(context).callLogDao()
        val deadline = System.currentTimeMillis() + 5_000
        var row: CallLogEntity? = null
        while (row == null && System.currentTimeMillis() < deadline) {
            row = runBlocking { dao.getRecentCallLogs(10) }.firstOrNull(match)
            if (row == null) Thread.sleep(20)
        }
        assertNotNull("no call-history row was written", row)
        return row!!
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
