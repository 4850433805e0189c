package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.CallType
import com.example.testutil.TestCalls
import com.example.util.FastCacheManager
import com.example.util.SecurePreferencesVault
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

    @Before
    fun setUp() {
        SecurePreferencesVault::class.java.getDeclaredField("storeOpener").apply { isAccessible = true }
            .set(null, { c: Context, name: String -> c.getSharedPreferences(name, Context.MODE_PRIVATE) })
    }

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun incomingCallReachesCallManagerAndOpensTheCallScreen() {
        runBlocking { WhoCallerDatabase.getDatabase(context).callerDao().insertCaller(CallerEntity(phone = "+15555550101", name = "Lena Patel")) }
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
    fun aBlockedCallerIsRejectedAndLogged() {
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        val call = TestCalls.call("+15555550199", Call.STATE_RINGING)
        TestCalls.requests.clear()

        service.rejectBlockedCall(call, "+15555550199", "Spammer", "User Blocked")

        assertTrue("rejectCall" in TestCalls.requests)
        val logged = awaitCallLog { it.phone == "+15555550199" }
        assertEquals(CallType.BLOCKED, logged.callType)
        assertEquals("User Blocked", logged.spamCategory)
    }

    @Test
    fun aRemovedUnansweredCallIsLoggedAsMissedWithItsNotification() {
        FastCacheManager.putFastName("+15555550104", "Omar Haddad")
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()

        service.onCallRemoved(TestCalls.call("+15555550104", Call.STATE_DISCONNECTED))

        assertEquals(CallType.MISSED, awaitCallLog { it.phone == "+15555550104" }.callType)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 5_000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Missed Call from Omar Haddad", notifications.allNotifications.single().extras.getCharSequence("android.title").toString())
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
