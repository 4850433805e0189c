/*
 * From MainActivity against the backend stand-in: Instant Chat's list names a conversation by the
 * other person after the user's own reply; a member's phone the parent took out of the circle
 * leaves it at the next refresh; and Settings' three card switches fold the caller card's action
 * icons away, hide its rating and review count and hide its review action.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ParentalSyncService
import com.example.data.api.removeMember
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.data.repository.ParentalPreferencesRepository
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class ChatFamilyCardSettingsTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs get() = UserPreferencesRepository(app)

    /** The settings store and the database outlive a test in this process: both go back to a new install's. */
    @After
    fun forgetState() {
        runBlocking {
            prefs.setCollapsibleActionIconsEnabled(false)
            prefs.setShowRatingsAndReviewsCount(true)
            prefs.setCommentActionsEnabled(true)
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        kotlin.concurrent.thread { WhoCallerDatabase.getDatabase(app).clearAllTables() }.join()
        FreshInstall.closeDatabase()
    }

    /** Signs in [name] with [phone], opens [tab] of MainActivity and runs [check] there. */
    private fun onTab(tab: WhoCallerTab, name: String, phone: String, check: (MainActivity, WhoCallerViewModel) -> Unit) {
        FreshInstall.reset() // no account an earlier test signed up is restored here
        // The view models' factory keeps the first test's application for good.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u_$name", displayName = name, phoneNumber = phone)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            lateinit var activity: MainActivity
            lateinit var vm: WhoCallerViewModel
            scenario.onActivity { activity = it; vm = ViewModelProvider(it)[WhoCallerViewModel::class.java]; vm.selectTab(tab) }
            compose.waitForIdle()
            check(activity, vm)
        }
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000, condition)
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aConversationIsNamedByTheOtherPersonAfterTheUsersReply() = onTab(WhoCallerTab.PERSONAL_CHAT, "Ravi", "9000000921") { activity, _ ->
        compose.onNode(hasSetTextAction()).performTextInput("9000000922")
        compose.onNodeWithText("Start").performClick()
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("See you at six")
        compose.onNodeWithText("Send").performClick()
        until { shown("→ See you at six") }
        activity.onBackPressedDispatcher.onBackPressed()
        // The row's title is the peer, not the sender of the last message (the user).
        until { compose.onAllNodes(hasClickAction() and hasText("9000000922") and hasText("See you at six")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMemberTheParentRemovedLeavesTheCircleAtTheNextRefresh() {
        val child = "+919000000924"
        val code = runBlocking {
            ParentalSyncService.createGroup("+919000000923", "Rao family", "Asha").getOrThrow().groupCode
                .also { ParentalSyncService.addChildMember(it, "Meera", child).getOrThrow() }
        }
        runBlocking {
            val prefs = ParentalPreferencesRepository(app)
            prefs.saveChildSession(code, "Rao family", "Asha", "+919000000923", "Meera", child, "")
            prefs.setConsentAccepted(true) // as joining with consent records
        }
        onTab(WhoCallerTab.FAMILY_SHIELD, "Meera", child) { _, _ ->
            until { shown("Looked after by Asha") }
            runBlocking { ParentalSyncService.removeMember(code, child).getOrThrow() }
            tap("Refresh")
            until { shown("This phone is not in a family circle yet.") }
        }
    }

    @Test
    fun settingsFoldTheCardsIconsAndHideItsRatingsAndReviewAction() {
        val phone = "+919000000925"
        runBlocking {
            WhoCallerDatabase.getDatabase(app).callerDao().insertCaller(CallerEntity(phone, "Lotus Bakery", rating = 4f, ratingsCount = 3))
            WhoCallerDatabase.getDatabase(app).callLogDao().insertCallLog(CallLogEntity(phone = phone, callerName = "Lotus Bakery", callType = CallType.INCOMING, timestamp = System.currentTimeMillis()))
        }
        onTab(WhoCallerTab.SETTINGS, "Test", "") { _, vm ->
            listOf("Fold the action icons", "Show ratings and review counts", "Comment actions").forEach(::tap)
            until { runBlocking { prefs.collapsibleActionIconsEnabled.first() && !prefs.showRatingsAndReviewsCount.first() && !prefs.showCommentActionsEnabled.first() } }
            vm.selectTab(WhoCallerTab.CALLS)
            until { compose.onAllNodes(hasContentDescription("Caller card")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("Caller card"))[0].performSemanticsAction(SemanticsActions.OnClick)
            until { shown("Copy") }
            assertFalse(shown("★", substring = true) || shown("Ratings"))
            compose.onNodeWithText("Fold actions").performSemanticsAction(SemanticsActions.OnClick)
            until { !shown("Copy") && shown("Show actions") }
        }
    }
}
