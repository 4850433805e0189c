package com.example

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.BlockedNumberContract
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.standin.StandInBackendRule
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Blocked tab's rules, each set there by clicks and then applied by the call screening service
 * started as Android starts it.
 */
@RunWith(RobolectricTestRunner::class)
class BlockingRulesTest {
    @get:Rule(order = 0)
    val standIn = StandInBackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = WhoCallerDatabase.getDatabase(app)

    @After
    fun closeDatabase() = com.example.testutil.FreshInstall.closeDatabase()

    /** Opens the Blocked tab for a signed-in user and runs [steps] on it. */
    private fun onBlockedTab(steps: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        ActivityScenario.launch<MainActivity>(android.content.Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(WhoCallerTab.BLOCKED) }
            compose.waitForIdle()
            steps()
        }
    }

    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    private fun type(label: String, text: String) = node(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Types [value] into the rule field [label] and presses its Add. */
    private fun addRule(label: String, value: String) {
        type(label, value)
        compose.onAllNodes(hasClickAction() and hasText("Add") and androidx.compose.ui.test.isEnabled())[0].performClick()
        compose.waitForIdle()
    }

    /** Screens an incoming call from [number]; true when the service turns it away. */
    private fun rejected(number: String): Boolean {
        val service = Robolectric.buildService(WhoCallerCallScreeningService::class.java).create().get()
        val details = Call.Details(
            Call.STATE_RINGING, "call-$number", Uri.fromParts("tel", number, null), TelecomManager.PRESENTATION_ALLOWED,
            null, 0, null, 0, 0, null, 0L, null, 0, null, Bundle(), Bundle(), 0L, null, Call.Details.DIRECTION_INCOMING, 0, null,
        )
        service.onScreenCall(details)
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).lastRespondToCallInput.isPresent && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        return response.disallowCall && response.rejectCall
    }

    /** Waits until the screening service's preferences hold what the screen set. */
    private fun awaitStored(check: suspend com.example.data.repository.UserPreferencesRepository.() -> Boolean) {
        val prefs = com.example.data.repository.UserPreferencesRepository(app)
        compose.waitUntil(5_000) { runBlocking { prefs.check() } }
    }

    @Test
    fun aPrefixSetOnTheBlockedTabTurnsAwayItsCallsAndNoOthers() = onBlockedTab {
        addRule("Number prefix", "+1900")
        awaitStored { blockedPrefixes.first().contains("+1900") }
        assertTrue(rejected("+19005550123"))
        assertFalse(rejected("+15551230000"))
        node(androidx.compose.ui.test.hasContentDescription("Remove +1900")).performClick()
        awaitStored { blockedPrefixes.first().isEmpty() }
        assertFalse(rejected("+19005550123"))
    }

    @Test
    fun aNameKeywordTurnsAwayACallerOfThatName() {
        runBlocking { db.callerDao().insertCaller(CallerEntity(phone = "+15550101010", name = "Prize Draw Centre")) }
        onBlockedTab {
            addRule("Caller name keyword", "prize draw")
            awaitStored { blockedNamePatterns.first().contains("prize draw") }
            assertTrue(rejected("+15550101010"))
        }
    }

    @Test
    fun blockingInternationalCallsTurnsAwayAForeignNumber() = onBlockedTab {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("in")
        node(hasText("Block all international calls"))
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        awaitStored { blockInternationalCalls.first() }
        assertTrue(rejected("+447700900123"))
        assertFalse(rejected("+919800000020"))
    }

    @Test
    fun aNumberBlockedAsSomeoneKnownIsListedWithItsCategoryAndTurnedAway() = onBlockedTab {
        type("Numbers (one or more)", "+15550102020")
        type("Add the name you know them by", "Old landlord")
        node(hasClickAction() and hasText("Block")).performClick()
        compose.waitUntil(5_000) { runBlocking { db.callerDao().getAllCallersList() }.any { it.isBlocked } }
        node(hasText("Someone I know: Old landlord", substring = true))
        assertTrue(rejected("+15550102020"))
    }

    @Test
    fun aNumberBlockedUnderACompanyAlsoTurnsAwayOtherCallersOfThatCompany() {
        runBlocking { db.callerDao().insertCaller(CallerEntity(phone = "+15550103030", name = "Acme Energy Billing")) }
        onBlockedTab {
            type("Numbers (one or more)", "+15550104040")
            node(hasText("By company")).performClick()
            type("Choose the company from our list", "Acme Energy")
            node(hasClickAction() and hasText("Keep \"Acme Energy\" as a new company")).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Company: Acme Energy").fetchSemanticsNodes().isNotEmpty() }
            node(hasClickAction() and hasText("Block")).performClick()
            awaitStored { blockedNamePatterns.first().contains("Acme Energy") }
            assertTrue(rejected("+15550104040"))
            assertTrue(rejected("+15550103030"))
        }
    }

    @Test
    fun thePhonesOwnBlockListIsImportedIntoTheApp() {
        Robolectric.setupContentProvider(PhoneBlockList::class.java, BlockedNumberContract.AUTHORITY)
        onBlockedTab {
            node(hasClickAction() and hasText("Import the phone's block list")).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("1 imported").fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(5_000) { runBlocking { db.callerDao().getAllCallersList() }.any { it.isBlocked } }
            assertTrue(rejected("+15550105050"))
        }
    }

    /** The phone's own block list, holding one number. */
    class PhoneBlockList : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER))
                .apply { addRow(arrayOf("+15550105050", "+15550105050")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
