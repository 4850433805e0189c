/*
 * The Business tab's staff sections, each reached from MainActivity by its chip, against the
 * backend stand-in: a staff phone paired by code and joined, the team directory and fleet, a
 * member's restored calls, goals and a logged sale, an unpaired phone that stays so, the four
 * permissions with the staff phone's telemetry, a staff alarm that rings and lands on the
 * directory, and leaving the organisation.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.ui.screens.BusinessSubTab
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.ui.components.TronConsoleNotifier
import com.example.util.FeatureUsageTracker
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.Backup
import standin.backend.json
import standin.backend.jsonArray

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class StaffSectionsTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = WhoCallerDatabase.getDatabase(app)
    private val store get() = stand.backend.store

    private val manager = "+919876543210"
    private val staffPhone = "+919988776655"

    private val openedDatabase = Class.forName("com.example.WhoCallerApplicationKt").getDeclaredField("openedDatabase").apply { isAccessible = true }

    /**
     * Each test opens its own database: one that a late task of the test before opened points at
     * a file that is gone. Once the app's start has stored its database, it is swapped for a fresh
     * one, the same that the test reads.
     */
    @Before
    fun openThisTestsDatabase() {
        val deadline = System.currentTimeMillis() + 5_000
        while (openedDatabase.get(null) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        FreshInstall.closeDatabase()
        openedDatabase.set(null, WhoCallerDatabase.getDatabase(app))
    }

    @After
    fun closeDatabase() {
        FreshInstall.closeDatabase()
        openedDatabase.set(null, null)
    }

    /** A seat of the manager's team on the stand-in, and (when [local]) on this phone too. */
    private fun seat(code: String, name: String, phone: String = staffPhone, local: Boolean = true) {
        synchronized(store) {
            store.staffSeats[code] = json("pairingCode" to code, "staffName" to name, "staffPhone" to phone, "parentPhone" to manager,
                "deviceId" to "staff_" + phone.filter(Char::isDigit), "role" to "Sales Executive", "department" to "Sales")
        }
        if (local) runBlocking {
            db.staffDeviceDao().insertStaffDevice(StaffDeviceEntity("staff_" + phone.filter(Char::isDigit), name, phone, pairingCode = code))
        }
    }

    private fun cloudSeat(code: String): JSONObject = synchronized(store) { JSONObject(store.staffSeats.getValue(code).toString()) }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("never: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * With the clock stopped, advances it a frame at a time until [text] shows: at most 100 frames
     * (1.6 s, under the 2 s after which the alarm manager closes itself untouched), waiting a
     * little between frames for work off the main thread.
     */
    private fun framesUntilShown(text: String) {
        var frames = 0
        while (!shows(text) && frames++ < 100) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Clicks the Business tab's chip for [section]. */
    private fun openSection(section: String) {
        val anyChip = BusinessSubTab.entries.map { hasText(it.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)) }.reduce { a, b -> a or b }
        compose.onNode(hasScrollAction() and hasAnyDescendant(anyChip)).performScrollToNode(hasText(section))
        compose.onNodeWithText(section).performClick()
        compose.waitForIdle()
    }

    /** Signs [phone] in, opens the Business tab on [section] and runs [check]. */
    private fun onStaffSection(section: String, phone: String = manager, orgCode: String = "", check: () -> Unit) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        SessionAuthManager._currentUser.value =
            SessionAuthManager.UserProfile(uid = "u1", phoneNumber = phone, displayName = "Asha", orgCode = orgCode)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(WhoCallerTab.BUSINESS) }
            compose.waitForIdle()
            openSection(section)
            check()
        }
    }

    @Test
    fun aStaffPhoneIsPairedByCodeAndJoins() = onStaffSection("Staff devices") {
        compose.onNodeWithText("Pair a staff phone").performClick()
        compose.onNodeWithText("Staff name").performTextInput("Ravi Kumar")
        compose.onNodeWithText("Staff phone number").performTextInput(staffPhone)
        compose.onNodeWithText("Make code").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onNodeWithTag("pairing_token").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        assertEquals(listOf("Ravi Kumar", "9876543210"), cloudSeat(code).let { listOf(it.getString("staffName"), it.getString("parentPhone").takeLast(10)) })
        compose.onNodeWithText("Done").performClick()

        openSection("Staff directory")
        compose.onNodeWithText("Join a team").performClick()
        compose.onNodeWithText("Pairing code").performTextInput(code.lowercase())
        compose.onNodeWithText("Your phone number").performTextReplacement(staffPhone)
        compose.onNodeWithText("Join").performClick()
        waitFor("the paired device") { runBlocking { db.staffDeviceDao().getStaffDeviceByPairingCode(code) }?.pairingStatus == "PAIRED" }
        assertEquals(code, runBlocking { UserPreferencesRepository(app).staffPairingCode.first() })
        assertEquals("PAIRED", cloudSeat(code).getString("status"))
    }

    @Test
    fun theDirectoryListsTheTeamAndTheFleetPicksOne() {
        seat("AB12CD", "Meena Iyer", local = false)
        seat("EF34GH", "Arun Das", phone = "+919811122233", local = false)
        onStaffSection("Staff directory") {
            compose.waitUntil(15_000) { shows("Meena Iyer") && shows("Arun Das") }
            assertEquals(2, compose.onAllNodesWithText("Meena Iyer").fetchSemanticsNodes().size)
            compose.onAllNodesWithText("Arun Das")[0].performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Meena Iyer").fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun aMembersCallsAreRestoredAndListed() {
        seat("AB12CD", "Meena Iyer")
        val calls = JSONArray().put(json("phone" to "+919000011111", "callerName" to "Lakshmi Traders", "callType" to "INCOMING",
            "durationSeconds" to 95, "timestamp" to System.currentTimeMillis()))
        synchronized(store) { store.backups["9988776655"] = Backup(JSONObject().put("callLogs", calls)) }
        onStaffSection("Staff call logs") {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Meena Iyer", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Meena Iyer", useUnmergedTree = true).performClick()
            compose.onNodeWithText("Restore Meena Iyer's calls").performClick()
            compose.waitUntil(15_000) { shows("Lakshmi Traders · +919000011111") }
        }
    }

    @Test
    fun aGoalIsSetAndASaleLogged() {
        seat("AB12CD", "Meena Iyer")
        onStaffSection("Staff goals incentives") {
            compose.waitUntil(15_000) { shows("Set goal") }
            compose.onNodeWithText("Set goal").performClick()
            compose.onNodeWithText("Monthly sales target (₹)").performTextReplacement("20000")
            compose.onNodeWithText("Deals target").performTextReplacement("12")
            compose.onNodeWithText("Commission rate (%)").performTextReplacement("10")
            compose.onNodeWithText("Save").performClick()
            waitFor("the goal on the team records") { cloudSeat("AB12CD").optDouble("commissionRatePercent") == 10.0 }

            compose.onNodeWithText("Log a sale").performClick()
            compose.onNodeWithText("Customer number").performTextInput("+919000011111")
            compose.onNodeWithText("Amount (₹)").performTextInput("5000")
            compose.waitUntil(5_000) { shows("Commission: ₹500") }
            compose.onNodeWithText("Log sale").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("the sale on the team records") { cloudSeat("AB12CD").optDouble("monthlySalesAchieved") == 5000.0 }
            compose.waitUntil(15_000) { shows("Sales ₹5000 of ₹20000 · deals 1 of 12") && shows("Incentive ₹500 · PENDING") }
        }
    }

    @Test
    fun anUnpairedPhoneStaysUnpairedWhenTheDirectoryLoads() {
        seat("AB12CD", "Meena Iyer")
        synchronized(store) { store.staffSeats.getValue("AB12CD").put("status", "PAIRED").put("deviceModel", "Nokia G42") }
        onStaffSection("Staff devices") {
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Unpair").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Unpair").performClick()
            waitFor("the revoked seat on the team records") { cloudSeat("AB12CD").optString("status") == "REVOKED" }
            openSection("Staff directory")
            val row = { runBlocking { db.staffDeviceDao().getStaffDeviceByPairingCode("AB12CD") } }
            waitFor("the directory's load") { row()?.deviceModel == "Nokia G42" }
            compose.waitForIdle()
            assertEquals(listOf("REVOKED", false), listOf(row()?.pairingStatus, shows("Meena Iyer")))
        }
    }

    @Test
    fun thePermissionsAreSetAndTheStaffPhoneSendsItsDay() {
        seat("AB12CD", "Meena Iyer")
        runBlocking {
            UserPreferencesRepository(app).saveStaffDeviceSession("AB12CD", "staff_919988776655", "Meena Iyer", staffPhone,
                "Sales Executive", "Sales", "Acme Tools", manager)
        }
        onStaffSection("Staff devices", phone = staffPhone) {
            val prefs = UserPreferencesRepository(app)
            repeat(4) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[it].performScrollTo().performClick() }
            waitFor("the four permissions") {
                runBlocking { listOf(prefs.staffPermCallTelemetry, prefs.staffPermGpsRadar, prefs.staffPermLeadExport, prefs.staffPermVenomScreening).all { it.first() } }
            }
            compose.onNodeWithText("Send today's activity").performScrollTo().performClick()
            waitFor("the day's activity on the team records") { cloudSeat("AB12CD").has("totalCallsToday") }
            assertEquals(1, cloudSeat("AB12CD").getInt("isOnline"))
        }
    }

    @Test
    fun aStaffAlarmRingsAndLandsOnTheDirectory() {
        FeatureUsageTracker.setUserConsent(app, "SMART_CALL_INTERVENTION", true)
        onStaffSection("Staff directory") {
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("Staff alarms").performClick()
            framesUntilShown("Assign Alarm to Staff Member")
            compose.onNodeWithText("Assign Alarm to Staff Member").performClick()
            framesUntilShown("Staff Name & Designation")
            compose.onNodeWithText("Staff Name & Designation").performTextInput("Meena Iyer (Sales Executive)")
            compose.mainClock.advanceTimeByFrame()
            compose.mainClock.autoAdvance = true
            compose.onNodeWithText("Save Alarm").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            waitFor("the staff alarm") { runBlocking { db.callAlarmDao().getAllAlarms().first() }.any { it.alarmType == "STAFF_ASSIGNED" } }
        }
        val alarm = runBlocking { db.callAlarmDao().getAllAlarms().first() }.single { it.alarmType == "STAFF_ASSIGNED" }
        app.sendBroadcast(Intent(app, com.example.receiver.CallAlarmReceiver::class.java)
            .setAction("com.example.ACTION_TRIGGER_CALL_ALARM").putExtra("alarm_id", alarm.id))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the staff alarm's notice") { notices.getNotification((7000 + alarm.id).toInt()) != null }
        val opened = shadowOf(notices.getNotification((7000 + alarm.id).toInt()).contentIntent).savedIntent
        assertEquals("STAFF_MANAGEMENT", opened.getStringExtra("navigate_to"))
        ActivityScenario.launch<MainActivity>(opened).use {
            compose.waitUntil(10_000) { shows("Join a team") && shows("Staff alarms") }
        }
    }

    @Test
    fun aMembersOwnAlarmIsScheduledFromTheDirectory() {
        seat("AB12CD", "Meena Iyer")
        onStaffSection("Staff directory") {
            compose.waitUntil(15_000) { shows("Alarm") }
            compose.onNodeWithText("Alarm").performClick()
            compose.onNodeWithText("Set Alarm").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Meena's alarm") {
                runBlocking { db.callAlarmDao().getAllAlarms().first() }.any { it.alarmType == "STAFF_ASSIGNED" && it.targetRecipientName == "Meena Iyer" }
            }
        }
    }

    @Test
    fun anOwnerLeavesTheOrganisation() {
        synchronized(store) {
            store.organizations["ORGAB12CD"] = json("companyName" to "Acme Tools", "orgCode" to "ORGAB12CD", "owners" to jsonArray(listOf(manager, "+919812300000")))
        }
        onStaffSection("Staff directory", orgCode = "ORGAB12CD") {
            compose.onNodeWithText("Leave organisation").performClick()
            waitFor("the account without the organisation") { SessionAuthManager.currentUser.value?.orgCode == "" }
            val owners = synchronized(store) { store.organizations.getValue("ORGAB12CD").getJSONArray("owners") }
            assertEquals(listOf("+919812300000"), (0 until owners.length()).map { owners.getString(it) })
        }
    }

    @Test
    fun theLastOwnerIsToldThatTheyCannotLeave() {
        synchronized(store) {
            store.organizations["ORGAB12CD"] = json("companyName" to "Acme Tools", "orgCode" to "ORGAB12CD", "owners" to jsonArray(listOf(manager)))
        }
        onStaffSection("Staff directory", orgCode = "ORGAB12CD") {
            compose.onNodeWithText("Leave organisation").performClick()
            val refusal = "You're the only owner of this organisation."
            waitFor("the refusal") { TronConsoleNotifier.notes.value.any { it.message == refusal } }
            assertEquals("ORGAB12CD", SessionAuthManager.currentUser.value?.orgCode)
        }
    }
}
