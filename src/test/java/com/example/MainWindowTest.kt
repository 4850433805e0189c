/*
 * The main window's chrome, used as a signed-in user uses it: the header's menu and personal apps
 * button reach the tabs, the Tron look and the call screen's look show where chosen, an update
 * that is not forced is downloaded and checked from the header, the admin portal opens only for
 * the administrator password, and the background-running prompt is put to the user.
 */
package com.example

import android.content.Intent
import android.telecom.Call
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.testutil.TestCalls
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.ui.theme.AppShape
import com.example.ui.theme.TRON_AI_THEME_MODE
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.backend.AccountActions
import standin.backend.StoredFile

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun closeDatabase() = FreshInstall.closeDatabase()

    /** Starts the main window for a signed-in user who granted the essential permissions. */
    private fun signedIn(check: (ActivityScenario<MainActivity>) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        if (SessionAuthManager.currentUser.value == null) {
            SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            compose.waitForIdle()
            check(scenario)
        }
    }

    private fun ActivityScenario<MainActivity>.tab(): WhoCallerTab {
        var tab: WhoCallerTab? = null
        onActivity { tab = ViewModelProvider(it)[WhoCallerViewModel::class.java].selectedTab.value }
        return tab!!
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun press(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun fromTheMenu(tab: WhoCallerTab) {
        compose.onNodeWithTag("header_overflow_button").performClick()
        // The menu scrolls when its rows are taller than the room below the header.
        compose.onNode(hasText(destinationTitle(tab)) and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun everyTabAndPersonalAppIsReachedFromTheHeader() = signedIn { scenario ->
        OVERFLOW_MENU_TABS.forEach { (tab, _) ->
            fromTheMenu(tab)
            assertEquals(tab, scenario.tab())
        }
        compose.onNodeWithTag("header_personal_button").performClick()
        compose.waitForIdle()
        assertEquals(WhoCallerTab.APPS_STORE, scenario.tab())
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("WhoCaller Marketplace"))
        press("WhoCaller Marketplace")
        compose.waitForIdle()
        assertEquals(WhoCallerTab.MARKETPLACE, scenario.tab())
    }

    @Test
    fun choosingTheTronLookDrawsTheTronHeader() = signedIn {
        fromTheMenu(WhoCallerTab.SETTINGS)
        val lookMenu = hasText("Call screen look")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(lookMenu)
        press("Call screen look")
        press("Light")
        compose.waitUntil(10_000) { !shown(TRON_CAPTION) }
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(lookMenu)
        press("Call screen look")
        press("Tron")
        compose.waitUntil(10_000) { shown(TRON_CAPTION) }
    }

    @Test
    fun theCallScreenTakesTheStoredLook() {
        runBlocking { UserPreferencesRepository(app).setThemeMode(TRON_AI_THEME_MODE) }
        CallManager.addCall(TestCalls.call("+15555550102", Call.STATE_RINGING))
        try {
            val intent = Intent(app, CallActivity::class.java).putExtra("caller_phone", "+15555550102").putExtra("call_type", "INCOMING")
            ActivityScenario.launch<CallActivity>(intent).use {
                compose.waitForIdle()
                assertTrue(AppShape.consoleLook)
            }
        } finally {
            CallManager.clear()
        }
    }

    @Test
    fun anUpdateThatIsNotForcedIsDownloadedAndCheckedFromTheHeader() {
        val apk = "an update that no release key signed".toByteArray()
        val store = stand.backend.store
        synchronized(store) {
            store.files["release"] = StoredFile("", "whocaller.apk", "application/vnd.android.package-archive", apk)
            store.publishedRelease = JSONObject().put("playStoreVersionCode", 999_999).put("playStoreVersionName", "99.0")
                .put("apkUrl", store.baseUrl + "/file.php?id=release").put("sha256", java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        }
        signedIn {
            compose.onNodeWithTag("header_update_button").performClick()
            compose.waitUntil(20_000) { shown("Download & install") }
            press("Download & install")
            compose.waitUntil(30_000) { shown("We couldn't download the update. Please try again.") }
            val logs = ShadowLog.getLogsForTag("AppUpdateManager").map { it.msg }
            // The checksum matched; the signer check refused the package, so no installer opened.
            assertFalse(logs.any { it.startsWith("Checksum mismatch") })
            assertTrue(logs.any { it.endsWith("Install refused.") })
            assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" })
        }
    }

    @Test
    fun theAdminPortalOpensForTheAdministratorPasswordOnly() {
        System.setProperty(AccountActions.ADMIN_PASSWORD_PROPERTY, "open-sesame")
        try {
            runBlocking {
                SessionAuthManager.signupWithEmailAndPassword("Asha Rao", "+91 98765 43210", "asha@example.org", "secret-1", app) { _, _ -> }
            }
            signedIn {
                fromTheMenu(WhoCallerTab.ADMIN_PORTAL)
                compose.onNodeWithText("Administrator password").performScrollTo().performTextInput("guess")
                compose.onNodeWithText("Unlock the portal").performScrollTo().performClick()
                compose.waitUntil(20_000) { shown("Wrong administrator password.") }
                assertFalse(shown("Open the company drive"))
                compose.onNodeWithText("Administrator password").performScrollTo().performTextInput("open-sesame")
                compose.onNodeWithText("Unlock the portal").performScrollTo().performClick()
                compose.waitUntil(20_000) { shown("Open the company drive") }
            }
        } finally {
            System.clearProperty(AccountActions.ADMIN_PASSWORD_PROPERTY)
        }
    }

    @Test
    fun aSignedInUserIsAskedToKeepTheAppRunning() = signedIn {
        compose.waitUntil(10_000) { shown("Keep WhoCaller running") }
    }

    private companion object {
        /** The Tron header's readout line, drawn by no other look. */
        const val TRON_CAPTION = "SYS // ENCRYPTED // ACTIVE"
    }
}
