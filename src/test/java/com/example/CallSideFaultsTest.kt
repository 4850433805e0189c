/*
 * The call side as Android starts it: the phone-state receiver when another app is the dialer, the
 * in-call service, CallManager's Add call, swap and call-back paths, the call screen's audio and SIM
 * controls, and a video alarm on a phone whose camera cannot be opened.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.testutil.FreshInstall
import com.example.testutil.TestCalls
import com.example.util.AlarmTrigger
import com.example.util.CallAudioBoostPreference
import com.example.util.CallLogOrdering
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallSideFaultsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val services = mutableListOf<WhoCallerInCallService>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        FreshInstall.reset()
        CallManager.clear()
    }

    @After
    fun tearDown() {
        // Each service finishes the call work it began, so no late row or notice lands in the next test.
        waitFor("the call work finished") { services.none { it.serviceScope.coroutineContext[Job]!!.children.any(Job::isActive) } }
        CallManager.clear()
    }

    private fun startService() =
        org.robolectric.Robolectric.buildService(WhoCallerInCallService::class.java).create().get().also { services += it }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        var met = done()
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            met = done()
        }
        assertTrue(what, met)
    }

    private fun callNotices() = notifications.allNotifications.filter { it.category == Notification.CATEGORY_CALL }

    @Test
    fun aCallThatRangOutWhileAnotherAppIsTheDialerIsLoggedAsMissedAndItsNoticeGoes() {
        val phone = "+919812345671"
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        // The phone's own state follows the broadcast: ringing, then idle again.
        fun phoneState(extraState: String) {
            val ringing = extraState == TelephonyManager.EXTRA_STATE_RINGING
            shadowOf(app.getSystemService(TelephonyManager::class.java))
                .setCallState(if (ringing) TelephonyManager.CALL_STATE_RINGING else TelephonyManager.CALL_STATE_IDLE)
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phone))
        }
        val startedAt = System.currentTimeMillis()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        // The ringing path opens the call screen once the caller is looked up.
        waitFor("the call screen opened") { shadowOf(app).nextStartedActivity != null }
        assertTrue(callNotices().isNotEmpty())
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)

        val dao = WhoCallerDatabase.getDatabase(app).callLogDao()
        fun rows() = runBlocking { dao.getCallLogsForPhonesBetween(CallLogOrdering.phoneSpellings(phone), startedAt - 1_000, System.currentTimeMillis() + 1_000) }
        waitFor("a call-history row was written") { rows().isNotEmpty() }
        assertEquals(CallType.MISSED, rows().single().callType)
        assertTrue(callNotices().isEmpty())
    }

    @Test
    fun swapAfterAddCallBringsTheHeldCallBack() {
        val service = startService()
        val first = TestCalls.call("+15555550111", Call.STATE_ACTIVE)
        service.onCallAdded(first)
        // Add call: the talking call is held and the new one is placed.
        CallManager.placeOutgoingCall(app, "+15555550122")
        assertEquals(Call.STATE_HOLDING, first.state)
        val second = TestCalls.call("+15555550122", Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)
        service.onCallAdded(second)
        shadowOf(second).setState(Call.STATE_ACTIVE)
        TestCalls.requests.clear()

        CallManager.swapCalls()

        assertEquals(listOf("holdCall", "unholdCall"), TestCalls.requests.filter { it == "holdCall" || it == "unholdCall" })
        assertEquals(Call.STATE_HOLDING, second.state)
        assertEquals(Call.STATE_ACTIVE, first.state)
        assertSame(first, CallManager.activeCall)
    }

    @Test
    fun answeringTheWaitingCallStartsItsOwnTimer() {
        val talking = TestCalls.call("+15555550161", Call.STATE_ACTIVE)
        CallManager.addCall(talking)
        CallManager.updateActiveCaller("+15555550161", "Ravi Menon", false, 1, System.currentTimeMillis() - 60_000)
        val waiting = TestCalls.call("+15555550162", Call.STATE_RINGING)
        CallManager.addCall(waiting)
        CallManager.setCallWaiting(waiting, "+15555550162", "Lena Patel")

        CallManager.holdActiveAndAnswerWaiting()

        assertEquals("+15555550162", CallManager.activeCallerPhone.value)
        assertTrue(System.currentTimeMillis() - CallManager.callStartTime.value < 10_000)
    }

    @Test
    fun aCallStillRingingWhenTheTalkingCallEndsIsNotShownAsConnected() {
        val service = startService()
        val talking = TestCalls.call("+15555550171", Call.STATE_ACTIVE)
        service.onCallAdded(talking)
        CallManager.markCallConnected()
        val ringing = TestCalls.call("+15555550172", Call.STATE_RINGING)
        service.onCallAdded(ringing)
        waitFor("the call work finished") { services.none { it.serviceScope.coroutineContext[Job]!!.children.any(Job::isActive) } }

        shadowOf(talking).setState(Call.STATE_DISCONNECTED)
        shadowOf(talking).triggerStateChanged(Call.STATE_DISCONNECTED)
        service.onCallRemoved(talking)

        assertSame(ringing, CallManager.activeCall)
        assertFalse(CallManager.isCallConnected.value)
        assertEquals(0L, CallManager.callStartTime.value)
    }

    @Test
    fun rejectingABlockedWaitingCallLeavesTheTalkingCallShown() {
        val service = startService()
        val talking = TestCalls.call("+15555550181", Call.STATE_ACTIVE)
        service.onCallAdded(talking)
        val waiting = TestCalls.call("+15555550182", Call.STATE_RINGING)
        service.onCallAdded(waiting)
        waitFor("the call work finished") { services.none { it.serviceScope.coroutineContext[Job]!!.children.any(Job::isActive) } }
        assertTrue(callNotices().isNotEmpty())

        service.rejectBlockedCall(waiting, "+15555550182", "Spammer", "User Blocked")

        assertEquals("+15555550181", CallManager.activeCallerPhone.value)
        assertTrue(callNotices().isNotEmpty())
    }

    @Test
    fun aCallerNamedOnlyInTheAppsDatabaseIsNamedOnTheRingingNotice() {
        runBlocking { WhoCallerDatabase.getDatabase(app).callerDao().insertCaller(CallerEntity(phone = "+15555550133", name = "Priya Nair")) }
        val service = startService()

        service.onCallAdded(TestCalls.call("+15555550133", Call.STATE_RINGING))

        waitFor("the ringing notice names the caller") {
            callNotices().any { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Priya Nair") }
        }
    }

    @Test
    fun callingBackANumberStoredAsFraudOpensTheCallScreenMarkedAsSpam() {
        val phone = "+919812345672"
        runBlocking {
            WhoCallerDatabase.getDatabase(app).callerDao().insertCaller(
                CallerEntity(phone = phone, name = "Loan Desk", isSpam = true, spamCategory = "Fraud", spamCount = 12)
            )
        }

        CallManager.placeOutgoingCall(app, phone)

        val screen = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name }
        assertTrue(screen.getBooleanExtra("caller_is_spam", false))
    }

    /** Opens the call screen for a talking call to [phone]. */
    private fun onTheActiveCallScreen(phone: String, check: () -> Unit) {
        val call = TestCalls.call(phone, Call.STATE_ACTIVE)
        CallManager.addCall(call)
        CallManager.markCallConnected()
        val intent = Intent(app, CallActivity::class.java)
            .putExtra("caller_phone", phone)
            .putExtra("caller_name", "Ravi Menon")
            .putExtra("call_type", "OUTGOING")
        ActivityScenario.launch<CallActivity>(intent).use {
            compose.waitForIdle()
            check()
        }
    }

    @Test
    fun theCallScreenBoostsTheCallAndCyclesItsAudioRoute() = onTheActiveCallScreen("+15555550144") {
        CallManager.updateAudioState(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        compose.waitForIdle()

        compose.onNodeWithText("Boost").performClick()
        compose.waitForIdle()
        assertTrue(CallManager.isAudioBoostEnabled.value)
        assertTrue(CallAudioBoostPreference.isEnabled(app))
        compose.onNodeWithText("Boost on").assertExists()

        compose.onNodeWithText("Audio: earpiece").performClick()
        compose.waitForIdle()
        assertEquals(AudioRouteType.SPEAKER, CallManager.currentRoute.value)
        compose.onNodeWithText("Audio: speaker").assertExists()
    }

    @Test
    fun aCallWaitingForItsAccountAsksWhichSimAndSendsTheChoice() {
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val accounts = listOf("sim1", "sim2").map { id ->
            PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), id)
        }
        accounts.forEach { telecom.registerPhoneAccount(PhoneAccount.builder(it, it.id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build()) }
        val call = TestCalls.call("+15555550155", Call.STATE_SELECT_PHONE_ACCOUNT, Call.Details.DIRECTION_OUTGOING)
        CallManager.addCall(call)
        TestCalls.requests.clear()
        val intent = Intent(app, CallActivity::class.java)
            .putExtra("caller_phone", "+15555550155")
            .putExtra("call_type", "OUTGOING")

        ActivityScenario.launch<CallActivity>(intent).use {
            compose.waitForIdle()
            compose.onNodeWithText("Call with which SIM?").assertExists()
            compose.onNodeWithText("SIM 2").performClick()
            compose.waitForIdle()
            assertTrue("phoneAccountSelected" in TestCalls.requests)
            compose.onNodeWithText("Call with which SIM?").assertDoesNotExist()
        }
    }

    @Test
    fun aVideoAlarmWhoseCameraCannotOpenStillOffersTheFailsafe() {
        val alarm = com.example.data.model.CallAlarmEntity(
            id = 9, title = "Morning squats", hour = 6, minute = 0, alarmType = "VIDEO_ACTION", actionType = "SQUATS"
        )
        AlarmTrigger.ring(app, alarm, isTest = false)
        val screen = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallAlarmActivity::class.java.name }

        ActivityScenario.launch<CallAlarmActivity>(screen).use {
            compose.waitForIdle()
            compose.onNodeWithText("Emergency failsafe").assertExists()
        }
    }
}
