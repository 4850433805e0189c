/*
 * Family Shield from MainActivity on made-up phones against one backend stand-in: a parent's
 * phone and a child's phone take turns in one test (the app state is reset between them, as on a
 * second device). The parent starts a circle, adds a child with consent and keeps her; the child
 * joins with consent and leaves; the PIN guards WhatsApp Web; places raise arrivals; the parent
 * locates the child and sees the radar and the nearby signal; a family alarm rings on the child's
 * phone and its answer reaches the parent; the shared history is acknowledged; and the shared
 * phone book lists what another member added.
 */
package com.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ParentalSyncService
import com.example.data.api.saveFamilyZone
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.ParentalPreferencesRepository
import com.example.data.repository.parentalDataStore
import com.example.receiver.CallAlarmReceiver
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.FamilyAlarmFeed
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.LocationTrackerHelper
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import androidx.datastore.preferences.core.edit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyShieldTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val parentPhone = "+919876543210"
    private val childPhone = "+919123456780"
    private val group get() = stand.backend.store.groups.values.single()

    /** The next test's app must not start on this test's family circle. */
    @After
    fun wipeThisPhone() = wipe()

    /**
     * Empties the last phone's database, settings and the process-wide parental store, as on a
     * new device, until no late session restore writes them back.
     */
    private fun wipe() {
        val settle = { repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        settle()
        do {
            FreshInstall.closeDatabase()
            Class.forName("com.example.WhoCallerApplicationKt").getDeclaredField("openedDatabase").apply { isAccessible = true }.set(null, null)
            FreshInstall.reset()
            // The view models' factory keeps the first test's application for good.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            kotlin.concurrent.thread { WhoCallerDatabase.getDatabase(app).clearAllTables() }.join()
            app.getSharedPreferences("whocaller_local_settings", 0).edit().clear().commit()
            runBlocking { app.parentalDataStore.edit { it.clear() } }
            settle()
        } while (runBlocking { app.parentalDataStore.data.first().asMap().isNotEmpty() })
    }

    /** Turns the test device into a new phone of [name] with [number], with nothing of the last one. */
    private fun newPhone(name: String, number: String, signUp: Boolean = false) {
        wipe()
        FamilyAlarmFeed::class.java.getDeclaredField("answeredAt").apply { isAccessible = true }.let { (it.get(null) as AtomicLong).set(0) }
        LocationTrackerHelper.resetLocationState()
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        if (signUp) runBlocking {
            SessionAuthManager.signupWithEmailAndPassword(name, number, "${name.lowercase()}@example.org", "secret-1", app) { _, _ -> }
        } else {
            SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "uid_$name", phoneNumber = number, displayName = name)
        }
    }

    /** This phone's own position, as its location provider last gave it. */
    private fun standAt(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    private fun onTab(tab: WhoCallerTab, ready: String = "Refresh", check: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            waitUntil { compose.onAllNodes(hasText(ready)).fetchSemanticsNodes().isNotEmpty() }
            check()
        }

    /** Scrolls the tab's list to the node [matcher] finds once it is there. */
    private fun find(matcher: SemanticsMatcher): androidx.compose.ui.test.SemanticsNodeInteraction {
        waitUntil { runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(matcher) }.isSuccess }
        return compose.onNode(matcher)
    }
    private fun tap(text: String) = find(hasText(text) and hasClickAction()).performClick()
    private fun type(label: String, value: String) = find(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    /** Waits until the tab's list holds [text] and scrolls to it. */
    private fun seek(text: String, substring: Boolean = false) = find(hasText(text, substring = substring))
    private fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the app's background work and the screen settle until [condition] holds. */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Still waiting after 20 s" }
            Thread.sleep(100)
        }
    }

    /** Agrees in the open FamilyShieldConsentDialog. */
    private fun consent() {
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("I Agree and Join").performScrollTo().performClick()
    }

    /** On the parent's phone: starts "Rao family" with PIN 4826 and adds Meera with consent. */
    private fun parentStartsACircleWithMeera() {
        type("Circle name", "Rao family")
        type("Parent PIN", "4826")
        tap("Create circle")
        type("Child's name", "Meera")
        type("Child's phone number", childPhone)
        tap("Add child")
        consent()
        seek("$childPhone · child")
    }

    /** The circle as the parent's phone left it, for the tests that start on the child's phone. */
    private fun circleWithMeera(): String = runBlocking {
        val code = ParentalSyncService.createGroup(parentPhone, "Rao family", "Asha").getOrThrow().groupCode
        ParentalSyncService.addChildMember(code, "Meera", childPhone).getOrThrow()
        code
    }

    private fun meeraReportsHerPlace(latitude: Double, longitude: Double) = standin.backend.FamilyActions.recordLocation(
        stand.backend.store, childPhone,
        JSONObject().put("latitude", latitude).put("longitude", longitude).put("batteryLevel", 64).put("timestamp", System.currentTimeMillis()),
    )

    /** Meera's phone's family beacon reaches the running scan: her number under the circle's id. */
    private fun meerasBeaconIsHeard() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val id = LocationTrackerHelper.familyBeaconId(group.code)
        val uuid = java.nio.ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array().reversedArray()
        val payload = LocationTrackerHelper.familyBeaconPayload(childPhone).toByteArray()
        val bytes = byteArrayOf((1 + 16 + payload.size).toByte(), 0x21) + uuid + payload
        val record = android.bluetooth.le.ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(null, bytes) as android.bluetooth.le.ScanRecord
        val heard = android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -55, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, heard) }
    }

    @Test
    fun aParentStartsACircleAndKeepsItsMembers() {
        newPhone("Asha", parentPhone)
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            parentStartsACircleWithMeera()
            assertEquals("child", group.members.values.single { it.optString("memberName") == "Meera" }.optString("role"))
            assertTrue(runBlocking { ParentalPreferencesRepository(app).verifyParentPin("4826") })
            type("New parent PIN", "5937")
            tap("Change PIN")
            seek("The parent PIN was changed.")
            assertTrue(runBlocking { ParentalPreferencesRepository(app).verifyParentPin("5937") })

            tap("Edit")
            compose.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Meera Rao")
            compose.onNodeWithText("Save").performClick()
            waitUntil { group.members.values.any { it.optString("memberName") == "Meera Rao" } }

            tap("Remove")
            waitUntil { group.members.values.none { it.optString("memberPhone") == childPhone } }
        }
    }

    @Test
    fun aChildJoinsWithConsentAndLeaves() {
        val code = circleWithMeera()
        newPhone("Meera", childPhone)
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            type("Circle code", code.lowercase())
            tap("Join circle")
            consent()
            seek("Looked after by Asha")
            tap("Leave the family circle")
            seek("This phone is not in a family circle yet.")
        }
        assertFalse(group.members.keys.any { it.endsWith("9123456780") })
    }

    @Test
    fun theParentPinGuardsWhatsAppWeb() {
        newPhone("Asha", parentPhone)
        runBlocking { ParentalPreferencesRepository(app).saveParentSession("AB12CD", "Rao family", "Asha", parentPhone, "4826") }
        onTab(WhoCallerTab.WHATSAPP_WEB, ready = "Unlock") {
            waitFor("Enter the parent PIN to open WhatsApp Web.")
            compose.onNode(hasSetTextAction()).performTextReplacement("1111")
            compose.onNodeWithText("Unlock").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Enter the parent PIN to open WhatsApp Web.").assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("4826")
            compose.onNodeWithText("Unlock").performClick()
            waitFor("Sign out")
        }
    }

    @Test
    fun placesRaiseArrivalsOnTheChildsPhone() {
        val code = circleWithMeera()
        runBlocking { ParentalSyncService.saveFamilyZone(code, "", "School", 12.9716, 77.5946, 200).getOrThrow() }
        newPhone("Meera", childPhone)
        runBlocking { ParentalPreferencesRepository(app).saveChildSession(code, "Rao family", "Asha", parentPhone, "Meera", childPhone, "") }
        standAt(12.9717, 77.5947)
        onTab(WhoCallerTab.FAMILY_SHIELD) { seek("You arrived at School · ", substring = true) }
    }

    @Test
    fun theParentLocatesTheChildOnTheRadarAndNearby() {
        newPhone("Asha", parentPhone)
        standAt(12.9716, 77.5946)
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            parentStartsACircleWithMeera()
            type("Place name", "School")
            type("Latitude", "12.9716")
            type("Longitude", "77.5946")
            tap("Save place")
            seek("150 m around 12.9716, 77.5946")
            meeraReportsHerPlace(12.9717, 77.5947)
            tap("Refresh")
            seek("Meera arrived at School · ", substring = true)
            tap("Locate")
            seek("battery 64%", substring = true)

            tap("Nearby")
            seek("WhoCaller may not look for nearby devices.")
            tap("Nearby")
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
            tap("Nearby")
            seek("Listening for Meera's phone nearby…")
            meerasBeaconIsHeard()
            compose.mainClock.advanceTimeBy(2_000) // the card reads the scan each second
            seek("Meera's phone is nearby (signal ", substring = true)

            tap("Radar map")
            waitFor("1 person within 250 m")
        }
    }

    @Test
    fun aFamilyAlarmRingsOnTheChildsPhoneAndItsAnswerReachesTheParent() {
        newPhone("Asha", parentPhone)
        lateinit var code: String
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            parentStartsACircleWithMeera()
            code = group.code
            tap("Alarm")
            compose.onNode(hasText("Meera") and hasClickAction()).performClick()
            compose.onNode(isToggleable()).performScrollTo().performClick() // no WhatsApp note
            compose.onNodeWithText("Set Alarm").performScrollTo().performClick()
            waitUntil { group.alarms.isNotEmpty() }
        }

        newPhone("Meera", childPhone)
        runBlocking { ParentalPreferencesRepository(app).saveChildSession(code, "Rao family", "Asha", parentPhone, "Meera", childPhone, "") }
        onTab(WhoCallerTab.FAMILY_SHIELD) { seek("1 family alarm is now set on this phone.") }
        val alarm = runBlocking { WhoCallerDatabase.getDatabase(app).callAlarmDao().getAlarmsByType("FAMILY_HEALTH").first() }.single()
        app.sendBroadcast(Intent(app, CallAlarmReceiver::class.java).setAction("com.example.ACTION_TRIGGER_CALL_ALARM").putExtra("alarm_id", alarm.id))
        shadowOf(Looper.getMainLooper()).idle()
        var ringing: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == CallAlarmActivity::class.java.name }?.also { ringing = it } != null }
        ActivityScenario.launch<CallAlarmActivity>(ringing!!).use {
            compose.onNodeWithText("Done").performClick()
            waitUntil { group.alarms.values.single().optString("state") == "ACKNOWLEDGED" }
        }

        newPhone("Asha", parentPhone)
        runBlocking {
            val prefs = ParentalPreferencesRepository(app)
            delay(300)
            prefs.saveParentSession(code, "Rao family", "Asha", parentPhone, "4826")
        }
        onTab(WhoCallerTab.FAMILY_SHIELD) { seek("State: Acknowledged") }
    }

    @Test
    fun theChildAcknowledgesTheSharedHistory() {
        val code = circleWithMeera()
        runBlocking { ParentalSyncService.saveFamilyZone(code, "", "School", 12.9716, 77.5946, 200).getOrThrow() }
        meeraReportsHerPlace(12.9717, 77.5947)
        newPhone("Meera", childPhone)
        runBlocking {
            val prefs = ParentalPreferencesRepository(app)
            prefs.saveChildSession(code, "Rao family", "Asha", parentPhone, "Meera", childPhone, "")
            prefs.setConsentAccepted(true) // as joining with consent records
        }
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            seek("Meera arrived at School · ", substring = true)
            waitUntil { group.logsConfirmedAt.keys.any { it.endsWith("9123456780") } }
        }
    }

    @Test
    fun theSharedPhoneBookListsWhatAnotherMemberAdded() {
        circleWithMeera()
        newPhone("Asha", parentPhone, signUp = true)
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            tap("Family phone book")
            waitFor("Your family phone book is empty")
            compose.onNodeWithText("Add a contact").performClick()
            compose.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Dr Iyer")
            compose.onNode(hasText("Phone number") and hasSetTextAction()).performTextReplacement("+919845011111")
            compose.onNodeWithText("Add").performClick()
            waitFor("Dr Iyer")
        }
        newPhone("Meera", childPhone, signUp = true)
        onTab(WhoCallerTab.FAMILY_SHIELD) {
            tap("Family phone book")
            waitFor("Dr Iyer")
        }
    }
}
