/*
 * The header's switches in Settings, the Tron AI tile turned off, the background-running prompt's
 * fallback and its next screen on return, and Setup Now's two roles, used from MainActivity as a
 * signed-in user uses them.
 */
package com.example

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.DefaultAppRole
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class HeaderAndSetupTest {
    @get:Rule(order = 0) val stand = StandInBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs get() = UserPreferencesRepository(app)

    /** The settings store outlives a test in this process: what these tests switched goes back as it was. */
    private var lookBefore = ""

    @Before
    fun rememberTheLook() { lookBefore = runBlocking { prefs.themeMode.first() } }

    @After
    fun backToANewInstall() {
        runBlocking { prefs.setWeatherCardEnabled(true); prefs.setWorldClockEnabled(false); prefs.setFamilyVisibleInHeader(false); prefs.setThemeMode(lookBefore) }
        FreshInstall.closeDatabase()
    }

    /** Starts the main window for a signed-in user who granted the essential permissions. */
    private fun signedIn(check: (ActivityScenario<MainActivity>) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test", phoneNumber = "+919000000921")
        try {
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { compose.waitForIdle(); check(it) }
        } finally {
            SessionAuthManager._currentUser.value = null
        }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(15_000) { what() }

    /** Taps [text], first scrolling the screen's list to it when [scroll]. */
    private fun press(text: String, scroll: Boolean = false) {
        if (scroll) compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun openSettings() {
        compose.onNodeWithTag("header_overflow_button").performClick()
        waitFor { compose.onAllNodes(hasText("Settings") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Settings") and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun startedActions() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun theHeaderSwitchesInSettingsChangeTheHeader() = signedIn { scenario ->
        openSettings()
        press("Weather in the header", scroll = true)
        press("World clock in the header", scroll = true)
        press("Family Shield in the header", scroll = true)
        waitFor { runBlocking { !prefs.weatherCardEnabled.first() && prefs.worldClockEnabled.first() } }
        // The header now carries the Family Shield shortcut, which opens its tab.
        waitFor { shown("Family Shield") }
        press("Family Shield")
        scenario.onActivity { assertEquals(WhoCallerTab.FAMILY_SHIELD, ViewModelProvider(it)[WhoCallerViewModel::class.java].selectedTab.value) }
    }

    @Test
    fun turningTheTronTileOffPutsBackTheLookChosenBefore() = signedIn {
        fun look() = runBlocking { prefs.themeMode.first() }
        openSettings()
        press("Call screen look", scroll = true)
        press("Gold")
        waitFor { look() == "GOLD" }
        press("Call screen look", scroll = true)
        press("Tron")
        waitFor { look() == "TRON_AI" }
        compose.onNodeWithTag("header_personal_button").performClick()
        press("Tron AI: ON", scroll = true)
        waitFor { look() == "GOLD" }
    }

    @Test
    fun setItUpOpensTheBatterySettingsWhenTheDirectRequestCannotOpen() = signedIn {
        waitFor { shown("Keep WhoCaller running") }
        press("Set it up")
        waitFor { startedActions().any { it.action.orEmpty().startsWith("android.settings.") } }
    }

    @Test
    fun comingBackStillNotExemptOpensTheNextBatteryScreen() {
        // The phone has the exemption list but no direct request, so "Set it up" opens the list first.
        val list = ComponentName("com.android.settings", "com.android.settings.BatteryExemptionList")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(list)
            addIntentFilterForActivity(list, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        }
        signedIn { scenario ->
            waitFor { shown("Keep WhoCaller running") }
            press("Set it up")
            waitFor { startedActions().any { it.action == Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS } }
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            waitFor { startedActions().any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS } }
        }
    }

    @Test
    fun setupNowExplainsThePhoneAppRoleInItsOwnWords() = signedIn { scenario ->
        scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(WhoCallerTab.CALLS) }
        waitFor { shown(DefaultAppRole.PHONE_APP.why) }
    }

    @Test
    fun setupNowAsksForCallerIdOnceThePhoneAppRoleIsHeld() {
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addHeldRole(RoleManager.ROLE_DIALER); addAvailableRole(RoleManager.ROLE_CALL_SCREENING) }
        signedIn { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(WhoCallerTab.CALLS) }
            waitFor { shown(DefaultAppRole.CALLER_ID_AND_SPAM.why) }
            press("Setup Now")
            val asked = startedActions().filter { it.action == "android.app.role.action.REQUEST_ROLE" }.map { it.getStringExtra("android.intent.extra.ROLE_NAME") }
            assertTrue(asked.toString(), RoleManager.ROLE_CALL_SCREENING in asked)
        }
    }
}
