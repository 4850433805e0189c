package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.ui.screens.BusinessSubTab
import com.example.testutil.FreshInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FreshInstall.reset()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun intent(block: Intent.() -> Unit = {}) = Intent(app, MainActivity::class.java).apply(block)

    private fun <T> launched(intent: Intent, check: (MainActivity, WhoCallerViewModel) -> T): T =
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            var result: T? = null
            scenario.onActivity { result = check(it, ViewModelProvider(it)[WhoCallerViewModel::class.java]) }
            result!!
        }

    @Test
    fun aNewUserStartsBehindThePermissionGate() {
        launched(intent()) { activity, _ ->
            assertTrue(activity.application is WhoCallerApplication)
        }
        ActivityScenario.launch<MainActivity>(intent()).use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Let WhoCaller see who is calling").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun grantedPermissionsPassTheGate() {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        ActivityScenario.launch<MainActivity>(intent()).use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Let WhoCaller see who is calling").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun openTabLandsOnThatTab() {
        val tab = launched(intent { action = "OPEN_DIALER"; putExtra("open_tab", "DIALER") }) { _, vm -> vm.selectedTab.value }
        assertEquals(WhoCallerTab.DIALER, tab)
    }

    @Test
    fun navigateToStaffManagementOpensTheStaffSection() {
        launched(intent { putExtra("navigate_to", "STAFF_MANAGEMENT"); putExtra("alarm_id", 7L) }) { activity, vm ->
            assertEquals(WhoCallerTab.BUSINESS, vm.selectedTab.value)
            assertEquals(BusinessSubTab.STAFF_DIRECTORY, activity.businessSection.value)
            assertEquals(7L, activity.focusAlarmId.longValue)
        }
    }

    @Test
    fun newIntentsNavigateTheRunningActivity() {
        ActivityScenario.launch<MainActivity>(intent()).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[WhoCallerViewModel::class.java]
                activity.handleIntent(intent { putExtra("navigate_to", "FAMILY_SHIELD") })
                assertEquals(WhoCallerTab.FAMILY_SHIELD, vm.selectedTab.value)
                activity.handleIntent(intent { putExtra("open_sms_phone", "+15555550100") })
                assertEquals(WhoCallerTab.MESSAGES, vm.selectedTab.value)
                assertEquals("+15555550100", activity.smsPhone.value)
                activity.handleIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")))
                assertEquals(WhoCallerTab.DIALER, vm.selectedTab.value)
                assertEquals("5551234", vm.dialerQuery.value)
                activity.handleIntent(intent { putExtra("open_phone_profile", "+15555550111") })
                assertEquals("+15555550111", activity.profilePhone.value)
            }
        }
    }

    @Test
    fun anAccountOverItsUsageLimitMeetsThePaywall() {
        // Fresh figures from the master saying the limit is reached, with nothing yet owed; they
        // arrive after the start has restored the last stored (not refreshed) cycle.
        val wallet = com.example.util.ComputeBillingManager._walletState
        val before = wallet.value
        try {
            ActivityScenario.launch<MainActivity>(intent()).use {
                compose.waitForIdle()
                wallet.value = wallet.value.copy(billingCycle = wallet.value.billingCycle.copy(isFiguresRefreshed = true, isUsageLimitReached = true))
                compose.waitForIdle()
                assertTrue(compose.onAllNodesWithText("Usage and billing").fetchSemanticsNodes().isNotEmpty())
                assertTrue(compose.onAllNodesWithText("Let WhoCaller see who is calling").fetchSemanticsNodes().isEmpty())
            }
        } finally {
            wallet.value = before
        }
    }

    /** Opens [tab] for a signed-in user who has granted the essential permissions and let the app run in the background. */
    private fun onSignedInTab(tab: WhoCallerTab, check: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        com.example.util.SessionAuthManager._currentUser.value =
            com.example.util.SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        ActivityScenario.launch<MainActivity>(intent()).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check()
        }
    }

    @Test
    fun spamShieldsReportButtonOpensTheSpamReportForm() = onSignedInTab(WhoCallerTab.SPAM_SHIELD) {
        // The button sits below the shield's figures; its label depends on the theme.
        val reportButton = hasClickAction() and (hasText("Report") or hasText("REPORT SPAM"))
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(reportButton)
        compose.onNode(reportButton).performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Submit Report").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun backingUpContactsShowsTheContactsDisclosureBeforeAnyContactLeaves() = onSignedInTab(WhoCallerTab.SETTINGS) {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Back up my contact book"))
        compose.onNode(hasText("Back up my contact book")).performClick()
        compose.onNode(hasText("Back up contacts only")).performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(com.example.util.ContactsDisclosureConsent.isAccepted(app))
        compose.onNode(hasText("Allow contact sync")).performClick()
        compose.waitForIdle()
        assertTrue(com.example.util.ContactsDisclosureConsent.isAccepted(app))
    }

    private val callerPhone = "+919000000802"
    private val db get() = com.example.data.db.WhoCallerDatabase.getDatabase(app)

    /** Opens the Calls tab with one call from [callerPhone] and picks [choice] from its row's "More" menu. */
    private fun fromTheCallRowMenu(choice: String, check: () -> Unit) {
        kotlinx.coroutines.runBlocking {
            db.callLogDao().insertCallLog(
                com.example.data.model.CallLogEntity(phone = callerPhone, callerName = "City Dental Clinic",
                    callType = com.example.data.model.CallType.INCOMING)
            )
        }
        onSignedInTab(WhoCallerTab.CALLS) {
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("More"))[0].performClick()
            compose.onNode(hasText(choice)).performClick()
            check()
        }
    }

    @Test
    fun ratingACallerFromTheCallsTabStoresTheReview() = fromTheCallRowMenu("Rate") {
        compose.onNodeWithTag("caller_rating_star_4").performClick()
        compose.onNodeWithText("Submit Rating").performClick()
        compose.waitUntil(5_000) { kotlinx.coroutines.runBlocking { db.phoneCommentDao().getAllCommentsList() }.isNotEmpty() }
        val review = kotlinx.coroutines.runBlocking { db.phoneCommentDao().getAllCommentsList() }.single()
        assertEquals(4f to "Test", review.rating to review.authorName)
    }

    @Test
    fun labellingACallerFromTheCallsTabStoresTheLabel() = fromTheCallRowMenu("Label") {
        compose.onNode(hasText("New tag")).performTextInput("Dentist")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Save").performClick()
        val tagOf = { kotlinx.coroutines.runBlocking { db.callerDao().getAllCallersList() }.firstOrNull()?.tag }
        compose.waitUntil(5_000) { tagOf() == "Dentist" }
    }

    @Test
    fun choosingARingtoneFromTheCallsTabKeepsItForThatNumber() = fromTheCallRowMenu("Ringtone") {
        compose.onNodeWithText(com.example.util.CustomRingtoneStore.BUILT_IN_LABEL).performClick()
        compose.waitUntil(5_000) { com.example.util.CustomRingtoneStore.ringtoneUriOrNull(callerPhone) != null }
    }

    @Test
    fun voiceSearchOnTheSearchTabHandsWhatWasHeardBackToTheSearch() = onSignedInTab(WhoCallerTab.SEARCH) {
        // A recogniser is installed, and the phone book holds no one, so the spoken name is not found.
        com.example.testutil.SpeechRecogniser.install(app)
        compose.onNodeWithTag("search_voice_search_button").performClick()
        compose.waitForIdle()
        val heard = android.os.Bundle().apply {
            putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Lena Patel"))
        }
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Search Full Directory").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Search Full Directory").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Lena Patel").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun whoIsCheckingMyPhoneOpensOnlyOnceItsConsentPageIsAccepted() = onSignedInTab(WhoCallerTab.APPS_STORE) {
        val tile = hasClickAction() and hasText("Who Checking My Phone")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(tile)
        compose.onNode(tile).performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("No one has reached for your account").fetchSemanticsNodes().isEmpty())
        // The consent page is a WebView in the dialog's own window; its answer is a whocallerconsent:// link.
        val rootViews = Class.forName("android.view.WindowManagerGlobal").let { global ->
            val field = global.getDeclaredField("mViews").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            field.get(global.getMethod("getInstance").invoke(null)) as List<android.view.View>
        }
        fun webViewIn(view: android.view.View): android.webkit.WebView? = view as? android.webkit.WebView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }
        val page = rootViews.firstNotNullOf { webViewIn(it) }
        assertTrue(shadowOf(page).lastLoadedUrl.contains("feature_consent.php?feature=WHO_CHECKING_MY_PHONE"))
        val accept = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("whocallerconsent://accept?feature=WHO_CHECKING_MY_PHONE")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, accept)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("No one has reached for your account").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun setupNowOpensThePhoneAppChooserWhichAsksForTheDialerRole() = onSignedInTab(WhoCallerTab.CALLS) {
        compose.onNodeWithText("Setup Now").performClick()
        val thisApp = hasClickAction() and hasText(app.applicationInfo.loadLabel(app.packageManager).toString())
        compose.waitUntil(15_000) { compose.onAllNodes(thisApp).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(thisApp)[0].performClick()
        compose.waitForIdle()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.action }.toList()
        assertTrue(started.toString(), "android.app.role.action.REQUEST_ROLE" in started)
    }

    @Test
    fun eachTabShowsItsScreen() {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        val expected = mapOf(
            WhoCallerTab.CALLS to "Missed",
            WhoCallerTab.CONTACTS to "ALL",
            WhoCallerTab.DIALER to "#",
            WhoCallerTab.FAVORITES to "Star a caller to keep them here.",
            WhoCallerTab.BLOCKED to "Turned-away calls",
            WhoCallerTab.SETTINGS to "Block reported spam automatically",
            WhoCallerTab.BUSINESS to "WhoCaller Work",
            WhoCallerTab.PROFILE to "Sign out",
            WhoCallerTab.ADMIN_PORTAL to "Admin portal",
        )
        ActivityScenario.launch<MainActivity>(intent()).use { scenario ->
            compose.waitForIdle()
            com.example.util.SessionAuthManager._currentUser.value =
                com.example.util.SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
            expected.forEach { (tab, text) ->
                scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
                compose.waitForIdle()
                assertTrue("$tab shows \"$text\"", compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
            }
        }
        com.example.util.SessionAuthManager._currentUser.value = null
    }
}
