/*
 * Calls and contacts as a user reaches them: the Dialer's SIM 2 chip on a two-SIM phone, Swap after
 * Add call when Telecom holds the first call late, the permission gate's ask, and deleting a contact
 * from its card.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.telecom.Call
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.testutil.FreshInstall
import com.example.testutil.TestCalls
import com.example.testutil.TwoSims
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.LocalProfileBackupManager
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class CallsAndContactsFaultsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() = FreshInstall.reset()

    /** Signs out, ends the calls this test made up and closes its database, so the next test starts on a fresh install. */
    @After
    fun tearDown() = CallManager.clear().also { SessionAuthManager._currentUser.value = null; FreshInstall.closeDatabase() }

    /** Opens [tab] for a signed-in user who has granted the essential permissions. */
    private fun onSignedInTab(tab: WhoCallerTab, check: (WhoCallerViewModel) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            lateinit var vm: WhoCallerViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[WhoCallerViewModel::class.java]; vm.selectTab(tab) }
            compose.waitForIdle()
            check(vm)
        }
    }

    @Test
    fun theDialersSim2ChipPlacesTheCallOnSim2sAccount() {
        val telecom = TwoSims.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        onSignedInTab(WhoCallerTab.DIALER) { vm ->
            compose.onNodeWithText("SIM 2").performClick()
            vm.setDialerQuery("+919000000951")
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Call").performClick()
            compose.waitUntil(15_000) { shadowOf(telecom).allOutgoingCalls.isNotEmpty() }
            assertEquals("2", shadowOf(telecom).lastOutgoingCall.phoneAccount?.id)
        }
    }

    @Test
    fun swapAfterAddCallWorksWhenTheFirstCallIsHeldAfterTheNewOneArrives() {
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        val first = TestCalls.call("+919000000952", Call.STATE_ACTIVE)
        service.onCallAdded(first)
        val second = TestCalls.call("+919000000953", Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)
        service.onCallAdded(second)
        // Telecom then holds the first call and connects the new one, telling the app of each.
        fun turn(call: Call, state: Int) = shadowOf(call).run { setState(state); triggerStateChanged(state) }
        turn(first, Call.STATE_HOLDING)
        turn(second, Call.STATE_ACTIVE)
        TestCalls.requests.clear()

        CallManager.swapCalls()

        assertEquals(listOf("holdCall", "unholdCall"), TestCalls.requests.filter { it == "holdCall" || it == "unholdCall" })
        assertEquals(Call.STATE_ACTIVE, first.state)
    }

    @Test
    fun thePermissionGateAsksToWriteContacts() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Accept & Continue").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Accept & Continue").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                assertTrue(Manifest.permission.WRITE_CONTACTS in shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
        }
    }

    @Test
    fun deletingAnUnpinnedContactLeavesItUnpinned() {
        val phone = "+919000000954"
        runBlocking { WhoCallerDatabase.getDatabase(app).callerDao().insertCaller(CallerEntity(phone, "Hill View Bakery", isContact = true)) }
        onSignedInTab(WhoCallerTab.CONTACTS) {
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Caller card")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("Caller card"))[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Edit").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Edit").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
            val before = System.currentTimeMillis()
            compose.onNodeWithText("Yes, Forget").performSemanticsAction(SemanticsActions.OnClick)
            // The cloud sync is the deletion's last step, so the pin step is done once it is asked for.
            compose.waitUntil(15_000) { LocalProfileBackupManager.lastMutationAtMs >= before }
            assertTrue(runBlocking { UserPreferencesRepository(app).pinnedContacts.first() }.isEmpty())
        }
    }
}
