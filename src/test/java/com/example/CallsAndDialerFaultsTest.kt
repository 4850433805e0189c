/*
 * Calls, dialer, voice search and the reels alarm reached from MainActivity by clicks or a shared
 * link: Delete history, the Spam filter, the Dialer's SIM choice, the microphone ask and a shared
 * reel link that fills the new reels alarm.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.SessionAuthManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class CallsAndDialerFaultsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val callLogs get() = WhoCallerDatabase.getDatabase(app).callLogDao()

    @Before
    fun setUp() = FreshInstall.reset()

    @After
    fun tearDown() {
        SessionAuthManager._currentUser.value = null
        CallManager.clear()
        FreshInstall.closeDatabase()
    }

    /** Opens [tab] for a signed-in user who has granted the essential permissions. */
    private fun onSignedInTab(tab: WhoCallerTab, intent: Intent = Intent(app, MainActivity::class.java), check: (MainActivity) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity {
                activity = it
                ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab)
            }
            compose.waitForIdle()
            check(activity)
        }
    }

    private fun logCall(phone: String, name: String, type: CallType, isSpam: Boolean = false) = runBlocking {
        callLogs.insertCallLog(
            if (isSpam) CallLogEntity(phone = phone, callerName = name, callType = type, isSpam = true, tag = "SPAM")
            else CallLogEntity(phone = phone, callerName = name, callType = type)
        )
    }

    @Test
    fun deleteHistoryRemovesEveryCallOfTheNumber() {
        logCall("+919000000811", "Asha Rao", CallType.INCOMING)
        logCall("+919000000811", "Asha Rao", CallType.MISSED)
        onSignedInTab(WhoCallerTab.CALLS) {
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Delete history")).fetchSemanticsNodes().isNotEmpty() }
            // The row's icons may run past the screen's edge, so the click goes to the button itself.
            compose.onNodeWithContentDescription("Delete history").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { runBlocking { callLogs.getAllCallLogsList() }.isEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun theSpamFilterShowsOnlyFlaggedCalls() {
        logCall("+919000000812", "Asha Rao", CallType.INCOMING)
        logCall("+919000000813", "Loan Desk", CallType.MISSED, isSpam = true)
        onSignedInTab(WhoCallerTab.CALLS) {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Asha Rao").fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Spam") and androidx.compose.ui.test.hasClickAction()).performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("Asha Rao").fetchSemanticsNodes().isEmpty() &&
                    compose.onAllNodesWithText("Loan Desk").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /** The SIM slot of the call screen the last placed call opened. */
    private fun slotOfTheLastCall(): Int =
        generateSequence { shadowOf(app).nextStartedActivity }
            .last { it.component?.className == CallActivity::class.java.name }
            .getIntExtra("sim_slot", 0)

    @Test
    @Config(qualifiers = "h900dp")
    fun theDialerOnTwoSimsCallsOnTheSettingsSimOrTheOneChosen() {
        val sims = listOf(0, 1).map {
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(it + 1).setSimSlotIndex(it).buildSubscriptionInfo()
        }
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        runBlocking { com.example.data.repository.UserPreferencesRepository(app).setDefaultCallingSim("SIM_2") }
        onSignedInTab(WhoCallerTab.DIALER) { activity ->
            fun dial() {
                ViewModelProvider(activity)[WhoCallerViewModel::class.java].setDialerQuery("+919000000814")
                compose.waitForIdle()
                compose.onNodeWithContentDescription("Call").performClick()
                compose.waitForIdle()
            }
            dial()
            assertEquals(2, slotOfTheLastCall())
            CallManager.clear()

            compose.onNodeWithText("SIM 1").performClick()
            dial()
            assertEquals(1, slotOfTheLastCall())
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun aDigitTypedAfterFillingTheEmptyPadGoesAtTheEnd() {
        onSignedInTab(WhoCallerTab.DIALER) { activity ->
            val viewModel = ViewModelProvider(activity)[WhoCallerViewModel::class.java]
            // A recent call or speed-dial entry fills the empty pad the same way.
            viewModel.setDialerQuery("+919000000815")
            compose.waitForIdle()
            compose.onNode(hasText("5") and androidx.compose.ui.test.hasClickAction()).performClick()
            compose.waitForIdle()
            assertEquals("+9190000008155", viewModel.dialerQuery.value)
        }
    }

    @Test
    fun voiceSearchAsksForTheMicrophoneBeforeListening() {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(android.speech.RecognitionService.SERVICE_INTERFACE),
            android.content.pm.ResolveInfo().apply {
                serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "com.example.speech"; name = "Recogniser" }
            }
        )
        onSignedInTab(WhoCallerTab.SEARCH) { activity ->
            compose.onNodeWithTag("search_voice_search_button").performClick()
            compose.onNodeWithText("Allow Microphone").performClick()
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)

            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            compose.waitForIdle()
            compose.onNodeWithText("Listening… say a name or a number.").assertExists()
        }
    }

    @Test
    fun withLeadFilingSwitchedOnACallFromAnUnknownNumberBecomesALead() {
        runBlocking { com.example.data.repository.UserPreferencesRepository(app).setAutoSaveBusinessLogsEnabled(false) }
        onSignedInTab(WhoCallerTab.SETTINGS) {
            val toggle = hasText("File call-log numbers for me")
            compose.onAllNodes(androidx.compose.ui.test.hasScrollAction())[0].performScrollToNode(toggle)
            compose.onNode(toggle).performClick()
            compose.waitUntil(5_000) { com.example.data.repository.UserPreferencesRepository(app).isAutoSaveBusinessLogsEnabledSync() }
        }
        val service = org.robolectric.Robolectric.buildService(WhoCallerInCallService::class.java).create().get()

        service.onCallRemoved(com.example.testutil.TestCalls.call("+919000000815", android.telecom.Call.STATE_DISCONNECTED))

        compose.waitUntil(5_000) { com.example.util.CloudBusinessCrmManager.getContactByPhone("+919000000815")?.isLead == true }
    }

    @Test
    fun aSharedReelLinkFillsTheNewReelsAlarm() {
        val link = "https://www.instagram.com/reel/Cx12abc/"
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Wake me with this $link")
        onSignedInTab(WhoCallerTab.CALLS, share) {
            compose.waitUntil(5_000) { compose.onAllNodesWithText(link).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
