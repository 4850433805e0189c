/*
 * Issue 28's caller-card Meet pill and Business faults, each reached by taps from MainActivity
 * against the backend stand-in: the pill opens a new Meet room, a new install files an unknown
 * caller while the CRM switch shows On, Mailgun is set up with its sending domain, and a client's
 * invoice carries the company that CRM settings saved and the account's e-mail.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.testutil.TestCalls
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.CloudBusinessCrmManager
import com.example.util.RazorpayXInvoiceManager
import com.example.util.SessionAuthManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class BusinessFaultsTest {
    @get:Rule val backend = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = com.example.data.db.WhoCallerDatabase.getDatabase(app)

    /** The database, the CRM's book and the settings store outlive a test in this process. */
    @After
    fun forget() {
        kotlin.concurrent.thread { db.clearAllTables() }.join()
        CloudBusinessCrmManager.onUserLogout()
        runBlocking { UserPreferencesRepository(app).setGoogleMeetActionsEnabled(false) }
    }

    private fun onTab(tab: WhoCallerTab, check: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test", phoneNumber = "+919000000960",
            email = "owner@kiln.example")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check()
        }
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { runCatching(check).getOrDefault(false) }

    private fun shows(text: String) = until { compose.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node with [text] that takes clicks, scrolled into its list first when it has one. */
    private fun click(text: String) {
        val node = hasText(text) and hasClickAction()
        until {
            compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach {
                runCatching { compose.onAllNodes(hasScrollAction())[it].performScrollToNode(node) }
            }
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextInput(text)

    @Test
    fun theMeetPillOpensANewMeetRoom() {
        runBlocking {
            UserPreferencesRepository(app).setGoogleMeetActionsEnabled(true)
            db.callLogDao().insertCallLog(CallLogEntity(phone = "+919000000961", callerName = "Mira Meet", callType = CallType.INCOMING))
        }
        onTab(WhoCallerTab.CALLS) {
            until { compose.onAllNodes(hasContentDescription("Caller card")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("Caller card"))[0].performSemanticsAction(SemanticsActions.OnClick)
            click("Google Meet")
            until { generateSequence { shadowOf(app).nextStartedActivity }.any { it.dataString == "https://meet.google.com/new" } }
        }
    }

    @Test
    fun aNewInstallShowsLeadFilingOnAndFilesAnUnknownCaller() {
        onTab(WhoCallerTab.BUSINESS) {
            click("Crm settings")
            compose.onNode(hasText("Auto-save work leads from calls") and isToggleable()).assertIsOn()
        }
        val service = Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        service.onCallRemoved(TestCalls.call("+919000000962", android.telecom.Call.STATE_DISCONNECTED))
        until { CloudBusinessCrmManager.getContactByPhone("+919000000962")?.isLead == true }
    }

    @Test
    fun mailgunIsSetUpWithItsSendingDomain() = onTab(WhoCallerTab.BUSINESS) {
        click("Marketing hub")
        click("mailgun")
        type("API key", "key-from-the-test")
        type("Sender e-mail", "news@business.example")
        type("Sending domain", "mg.business.example")
        click("Save and test connection")
        shows("Mailgun API Connected")
    }

    @Test
    fun aClientsInvoiceCarriesTheCompanyCrmSettingsSaved() {
        RazorpayXInvoiceManager.clearAllInvoices(app)
        CloudBusinessCrmManager.saveContact(app, BusinessContactEntity(phone = "+919000000963", name = "Ivo Invoice",
            leadStatus = "ONGOING_CLIENT", isLead = true, dealTitle = "Kiln", closedDealAmount = 500.0))
        onTab(WhoCallerTab.BUSINESS) {
            click("Crm settings")
            type("Company name", "Kiln Works")
            type("Tax id (GSTIN)", "29KILNW1234F1Z5")
            click("Register company")
            shows("Organisation code: ORG")
            click("Ongoing clients")
            click("Invoice")
            val invoice = RazorpayXInvoiceManager.invoices.value.single()
            assertEquals(Triple("Kiln Works", "29KILNW1234F1Z5", "owner@kiln.example"),
                Triple(invoice.businessName, invoice.businessGstin, invoice.businessEmail))
        }
    }
}
