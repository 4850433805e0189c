package com.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.TwoSims
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The caller card's jobs, each reached by clicks from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CallerCardTest {
    private val compose = createEmptyComposeRule()
    private val backend = StandInBackendRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = com.example.data.db.WhoCallerDatabase.getDatabase(app)
    private val prefs get() = UserPreferencesRepository(app)
    private val phone = "+919000000802"
    private lateinit var activity: MainActivity

    /**
     * The database and the settings store outlive a test in this process: the next test finds the
     * tables empty, and the card switches, hidden labels and pins back at a new install's.
     */
    @After
    fun forgetState() {
        // Room refuses this on the main thread, which runs the test.
        kotlin.concurrent.thread { db.clearAllTables() }.join()
        CallManager.clear()
        runBlocking {
            prefs.setPinActionsEnabled(true)
            prefs.setWorkModeHeaderEnabled(false)
            prefs.setGoogleMeetActionsEnabled(false)
            prefs.unhideAllTags()
            prefs.pinnedContacts.first().forEach { prefs.togglePinContact(it) }
        }
    }

    private fun saved(vararg callers: CallerEntity) = runBlocking { callers.forEach { db.callerDao().insertCaller(it) } }

    private fun called(number: String = phone, name: String = "City Dental Clinic", at: Long = System.currentTimeMillis()) = runBlocking {
        db.callLogDao().insertCallLog(CallLogEntity(phone = number, callerName = name, callType = CallType.INCOMING, timestamp = at))
    }

    /** Signs in, opens [tab] and runs [check] there. */
    private fun onTab(tab: WhoCallerTab, check: (WhoCallerViewModel) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        com.example.util.SessionAuthManager._currentUser.value =
            com.example.util.SessionAuthManager.UserProfile(uid = "u1", displayName = "Test")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            lateinit var vm: WhoCallerViewModel
            scenario.onActivity { activity = it; vm = ViewModelProvider(it)[WhoCallerViewModel::class.java]; vm.selectTab(tab) }
            compose.waitForIdle()
            check(vm)
        }
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the caller card of the first row that has one and clicks its [pill]. */
    private fun pill(pill: String) {
        until { compose.onAllNodes(hasContentDescription("Caller card")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Caller card"))[0].tap()
        until { shown(pill) }
        compose.onNodeWithText(pill).tap()
        compose.waitForIdle()
    }

    /** Clicks through the node's click action, so a button below the small test screen's fold is reached too. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun caller(number: String = phone) = runBlocking { db.callerDao().getCallerByPhone(number) }

    private fun lastStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun theVisibilityDrawerFromSettingsHidesAPill() {
        called()
        onTab(WhoCallerTab.SETTINGS) { vm ->
            compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Card action icons"))
            compose.onNodeWithText("Card action icons").tap()
            until { shown("Pin to Top") }
            compose.onNodeWithText("Pin to Top").tap()
            until { runBlocking { !prefs.showPinActionsEnabled.first() } }
            vm.selectTab(WhoCallerTab.CALLS)
            pill("Copy")
            assertFalse(shown("Pin"))
            assertTrue(shown("Follow Up"))
        }
    }

    @Test
    fun editingAContactFromTheContactsTabSavesTheNewName() {
        saved(CallerEntity(phone, "City Dental Clinic", isContact = true))
        onTab(WhoCallerTab.CONTACTS) {
            pill("Edit")
            compose.onNode(hasSetTextAction() and hasText("City Dental Clinic")).performTextReplacement("Dr Rao Dental")
            compose.onNodeWithText("Save Changes").tap()
            until { runBlocking { db.callerDao().getAllCallersList() }.any { it.name == "Dr Rao Dental" } }
        }
    }

    @Test
    fun deletingAContactFromItsCardForgetsIt() {
        saved(CallerEntity(phone, "City Dental Clinic", isContact = true))
        onTab(WhoCallerTab.CONTACTS) {
            pill("Edit")
            compose.onNodeWithText("Delete").tap()
            compose.onNodeWithText("Yes, Forget").tap()
            until { caller() == null }
        }
    }

    @Test
    fun aFollowUpIsStoredAndAddedToTheCalendar() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Follow Up")
            compose.onNodeWithText("Set Follow-Up").tap()
            until { runBlocking { db.callAlarmDao().getAllAlarms().first() }.any { it.targetPhone == phone } }
            until { generateSequence { lastStarted() }.any { it.action == Intent.ACTION_INSERT } }
        }
    }

    @Test
    fun copyPutsTheNumberOnTheClipboard() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Copy")
            val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(phone, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        }
    }

    @Test
    fun shareSendsTheContactWithItsProfileLink() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Share")
            val chooser = lastStarted()!!
            val text = (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.contains(phone) && text.contains("View on WhoCaller"))
        }
    }

    @Test
    fun shareLinksATenDigitMobileStartingWith91ToItsWholeNumber() {
        // In India, 9198765432 is a whole ten-digit mobile, not the dial code 91 in front of a
        // short number.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java)).setSimCountryIso("in")
        called(number = "9198765432")
        onTab(WhoCallerTab.CALLS) {
            pill("Share")
            val chooser = lastStarted()!!
            val text = (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.contains("/p/919198765432\n"))
        }
    }

    @Test
    fun blockingFromTheCardBlocksTheNumber() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Block")
            until { caller()?.isBlocked == true }
        }
    }

    @Test
    fun lookupSearchesTheDirectoryAndShowsTheCloudAnswer() {
        backend.backend.store.caller(phone).nameVotes["City Dental Clinic"] = 2
        called(name = "")
        onTab(WhoCallerTab.CALLS) {
            pill("Lookup")
            assertTrue(shown("Caller Lookup"))
            until { shown("Directory: City Dental Clinic") }
        }
    }

    @Test
    fun theSearchTabLooksUpANumberNobodyKnows() {
        backend.backend.store.caller("+919000000999").nameVotes["Unknown Plumber"] = 1
        onTab(WhoCallerTab.SEARCH) { vm ->
            vm.setSearchQuery("+919000000999")
            until { shown("Look up online") }
            compose.onNodeWithText("Look up online").tap()
            until { shown("Directory: Unknown Plumber") }
        }
    }

    @Test
    fun aNoteIsFiledInTheNumbersDrive() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Drive")
            compose.onNodeWithText("New note").tap()
            compose.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Crown fitting on Friday")
            compose.onNodeWithText("Save note").tap()
            until { ContactDocumentVaultManager.getFilesForContact(app, phone).any { it.isNote } }
        }
    }

    @Test
    fun aScannedPageIsSavedUnderTheNumber() {
        called()
        // A light page on a dark desk.
        val page = android.graphics.Bitmap.createBitmap(200, 260, android.graphics.Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.DKGRAY)
            for (x in 40 until 160) for (y in 40 until 220) setPixel(x, y, android.graphics.Color.WHITE)
        }
        val file = java.io.File(app.cacheDir, "page.png").apply { outputStream().use { page.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        onTab(WhoCallerTab.CALLS) {
            pill("DocScanner")
            compose.onNodeWithText("Gallery").tap()
            val picker = lastStarted()!!
            shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
            until { shown("Save Scanned Document to Profile") }
            compose.onNodeWithText("Save Scanned Document to Profile").tap()
            until { ContactDocumentVaultManager.getFilesForContact(app, phone).any { it.isImage } }
        }
    }

    @Test
    fun theProfileSheetWithdrawsASpamReport() {
        saved(CallerEntity(phone, "City Dental Clinic", isSpam = true, spamCount = 3))
        called()
        onTab(WhoCallerTab.CALLS) {
            until { compose.onAllNodes(hasContentDescription("Profile")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("Profile"))[0].tap()
            until { shown("Not spam") }
            compose.onNodeWithText("Not spam").tap()
            until { caller()?.isSpam == false }
        }
    }

    @Test
    fun aHiddenLabelLeavesTheChips() {
        saved(CallerEntity(phone, "City Dental Clinic", tag = "Dentist", isContact = true))
        onTab(WhoCallerTab.CONTACTS) {
            until { shown("Dentist") }
            compose.onAllNodesWithText("Dentist")[0].tap()
            compose.onNodeWithText("Hide label").tap()
            until { runBlocking { prefs.hiddenTags.first() } == setOf("Dentist") }
            until { !shown("Dentist") }
        }
    }

    @Test
    fun aFavouritesCategoryIsPickedFromItsRow() {
        saved(CallerEntity(phone, "City Dental Clinic", isContact = true, isFavorite = true))
        onTab(WhoCallerTab.FAVORITES) {
            until { compose.onAllNodes(hasContentDescription("Category")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("Category"))[0].tap()
            inDialog("Family").tap()
            until { prefs.getFavoriteCategoriesMapSync().any { (key, category) -> key.endsWith("9000000802") && category == "Family" } }
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun theSpeedDialPutsAFavouriteOnTheKeypad() {
        saved(CallerEntity(phone, "City Dental Clinic", isContact = true, isFavorite = true))
        onTab(WhoCallerTab.DIALER) { vm ->
            until { compose.onAllNodes(hasContentDescription("Call City")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasTestTag("dialer_speed_dial_row"))
            compose.onNodeWithTag("dialer_speed_dial_row").tap()
            until { vm.dialerQuery.value.endsWith("9000000802") }
        }
    }

    @Test
    fun twoLabelsBecomeTwoChips() {
        called()
        onTab(WhoCallerTab.CALLS) { vm ->
            pill("Label")
            listOf("Dentist", "Tennis").forEach { label ->
                compose.onNode(hasText("New tag")).performTextInput(label)
                compose.onNodeWithText("Add").tap()
            }
            inDialog("Save").tap()
            until { vm.customTags.value.containsAll(setOf("Dentist", "Tennis")) }
            assertFalse(vm.customTags.value.any { "," in it })
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun aPinnedNumberIsListedFirst() {
        // A number of its own: the app keeps names it learnt for a number for the whole process.
        called(number = "+919000000805", at = System.currentTimeMillis() - 3_600_000L)
        called(number = "+919000000803", name = "Late Caller")
        onTab(WhoCallerTab.CALLS) {
            until { shown("Late Caller") && shown("City Dental Clinic") }
            val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
            assertTrue(top("Late Caller") < top("City Dental Clinic"))
            compose.onAllNodes(hasContentDescription("Caller card"))[1].tap()
            until { shown("Pin") }
            compose.onNodeWithText("Pin").tap()
            // The list keeps its first row in view, so it is taken back to the top to see the order.
            val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Late Caller", substring = true)))
            until { list.performScrollToIndex(0); runCatching { top("City Dental Clinic") < top("Late Caller") }.getOrDefault(false) }
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun theLabelFilterShowsOnlyContactsWithThatLabel() {
        saved(
            CallerEntity(phone, "City Dental Clinic", tag = "Dentist", isContact = true),
            CallerEntity("+919000000803", "Office Desk", tag = "Work", isContact = true),
        )
        onTab(WhoCallerTab.CONTACTS) {
            until { shown("Office Desk") && shown("City Dental Clinic") }
            compose.onNodeWithText("Filter labels").tap()
            inDialog("Dentist").tap()
            inDialog("Apply (1)").tap()
            until { !shown("Office Desk") }
            assertTrue(shown("City Dental Clinic"))
        }
    }

    @Test
    fun aJustAddedContactStaysOutOfOtherLabels() {
        saved(CallerEntity(phone, "City Dental Clinic", tag = "Dentist", isContact = true))
        onTab(WhoCallerTab.CONTACTS) {
            until { shown("Dentist") }
            compose.onAllNodesWithText("Dentist")[0].tap()
            until { shown("City Dental Clinic") }
            compose.onNode(hasContentDescription("Add contact")).tap()
            compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Wendy Work")
            compose.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("+919000000804")
            compose.onNode(hasSetTextAction() and hasText("Label")).performTextInput("Work")
            compose.onNodeWithText("Save").tap()
            until { runBlocking { db.callerDao().getAllCallersList() }.any { it.name == "Wendy Work" } }
            compose.waitForIdle()
            assertFalse(shown("Wendy Work"))
            assertTrue(shown("City Dental Clinic"))
        }
    }

    @Test
    fun ratingFromTheCardStoresTheReview() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Ratings")
            compose.onNodeWithTag("caller_rating_star_4").tap()
            compose.onNodeWithText("Submit Rating").tap()
            until { runBlocking { db.phoneCommentDao().getAllCommentsList() }.any { it.rating == 4f } }
        }
    }

    @Test
    fun anUnknownNumberIsSavedAsAContact() {
        called(name = "")
        onTab(WhoCallerTab.CALLS) {
            pill("Save Contact")
            compose.onNode(hasSetTextAction() and hasText("Full Name *")).performTextReplacement("Front Desk")
            compose.onNodeWithText("Add Contact").tap()
            until { runBlocking { db.callerDao().getAllCallersList() }.any { it.name == "Front Desk" } }
        }
    }

    @Test
    fun aSuggestedNameReachesTheDirectory() {
        called(name = "")
        onTab(WhoCallerTab.CALLS) {
            pill("Suggest Name")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Front Desk")
            compose.onNode(hasText("Submit Suggestion") or hasText("Save & Sync")).tap()
            until { backend.backend.store.caller(phone).nameVotes.containsKey("Front Desk") }
        }
    }

    @Test
    fun aRingtoneIsKeptForTheNumber() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Set Ringtone")
            compose.onNodeWithText(com.example.util.CustomRingtoneStore.BUILT_IN_LABEL).tap()
            until { com.example.util.CustomRingtoneStore.ringtoneUriOrNull(phone) != null }
        }
    }

    @Test
    fun aPrivateNoteIsSaved() {
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Notes")
            compose.onNodeWithTag(com.example.ui.components.CONTACT_NOTES_FIELD_TAG).performTextInput("Owes a call back")
            compose.onNodeWithText("Save Note").tap()
            until { runBlocking { db.callerDao().getAllCallersList() }.any { it.notes == "Owes a call back" } }
        }
    }

    @Test
    fun aBusinessEnquiryIsAddedInWorkMode() {
        runBlocking { prefs.setWorkModeHeaderEnabled(true) }
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Business Enquiry")
            compose.onNode(hasSetTextAction() and hasText("Enquiry title")).performTextInput("Clinic chairs")
            compose.onNodeWithText("Save enquiry").tap()
            until { runBlocking { db.enquiryDao().getAllEnquiriesList() }.any { it.title == "Clinic chairs" } }
        }
    }

    @Test
    fun googleMeetOpensAMeetingRoom() {
        runBlocking { prefs.setGoogleMeetActionsEnabled(true) }
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Google Meet")
            assertEquals("meet.google.com", lastStarted()?.data?.host)
        }
    }

    @Test
    fun onTwoSimsWithAlwaysAskTheCardCallsOnSim2() {
        val telecom = TwoSims.install(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE)
        // Settings' "Always ask", which is also a new install's choice, so nothing needs putting back.
        runBlocking { prefs.setDefaultCallingSim("ALWAYS_ASK") }
        called()
        onTab(WhoCallerTab.CALLS) {
            pill("Call on SIM 2")
            until { shadowOf(telecom).allOutgoingCalls.isNotEmpty() }
            assertEquals("2", shadowOf(telecom).lastOutgoingCall.phoneAccount?.id)
        }
    }
}
