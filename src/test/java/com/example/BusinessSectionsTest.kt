/*
 * The Business tab's own sections and pipeline actions, reached from MainActivity by clicks against
 * the backend stand-in (mail through GreenMail): the contacts book and its recycle bin, the lead
 * card's Call and WhatsApp, the template manager (also from the apps menu) and the SMS
 * conversation's template picker, webmail, the marketing hub's connection test, the WhatsApp Cloud
 * API settings and inbox, the CRM settings, a client's invoice, the full enquiry upload and the
 * shared-workspace watch from the start.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.standin.StandInBackendRule
import com.example.standin.startMailServer
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.ui.components.CrmSharedWorkspaceSync
import com.example.util.CloudBusinessCrmManager
import com.example.util.MessageTemplateManager
import com.example.util.RazorpayXInvoiceManager
import com.example.util.SessionAuthManager
import com.icegreen.greenmail.util.GreenMailUtil
import kotlinx.coroutines.Job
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
import org.robolectric.annotation.Config
import standin.backend.ThirdPartyStandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class BusinessSectionsTest {
    @get:Rule
    val backend = StandInBackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    /** A call placed from a lead card would stay ongoing for the next test (and the next class). */
    @After
    fun endCalls() = CallManager.clear()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val phone = "+15555550190"

    /** Opens [tab] for a signed-in user who has granted the essential permissions. */
    private fun onSignedInTab(tab: WhoCallerTab, intent: Intent = Intent(app, MainActivity::class.java), check: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Test", phoneNumber = phone)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check()
        }
    }

    /** Clicks the Business tab's chip named [label]. */
    private fun openSection(label: String) {
        val chip = hasText(label) and hasClickAction()
        val rows = compose.onAllNodes(hasScrollAction())
        (0 until rows.fetchSemanticsNodes().size).firstOrNull { runCatching { rows[it].performScrollToNode(chip) }.isSuccess }
        compose.onNode(chip).performClick()
        compose.waitForIdle()
    }

    /**
     * Whether [matcher] finds a node now; not yet while a closing dialog's window is still being
     * measured, when the look at all windows is refused and is taken again.
     */
    private fun found(matcher: SemanticsMatcher) =
        try { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } catch (e: IllegalArgumentException) { null }

    /** Waits until no text field shows, that is until the open form has closed. */
    private fun formClosed() = compose.waitUntil(10_000) { found(hasSetTextAction()) == false }

    /** Waits for [text] on the screen, outside the text fields (a dialog still open shows what was typed). */
    private fun shows(text: String, timeoutMillis: Long = 10_000) =
        compose.waitUntil(timeoutMillis) { found(hasText(text, substring = true) and !hasSetTextAction()) == true }

    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** Brings [node] into view when it sits in a scrolling list. */
    private fun inView(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }

    private fun type(label: String, text: String) = inView(field(label)).apply { performTextClearance(); performTextInput(text) }

    private fun click(text: String) = inView(compose.onNode(hasText(text) and hasClickAction())).performClick().also { compose.waitForIdle() }

    private fun drainStartedActivities() {
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    private fun seed(contact: BusinessContactEntity) = CloudBusinessCrmManager.saveContact(app, contact)

    @Test
    fun theContactsBookMovesAContactToTheRecycleBin() {
        seed(BusinessContactEntity(phone = "+15555550142", name = "Rita Book", company = "Book Co"))
        onSignedInTab(WhoCallerTab.BUSINESS) {
            openSection("Contacts book")
            shows("Rita Book")
            click("Recycle")
            assertTrue(CloudBusinessCrmManager.recycledContacts.value.any { it.phone.endsWith("5555550142") })
            assertFalse(CloudBusinessCrmManager.businessContacts.value.any { it.phone.endsWith("5555550142") })
        }
    }

    @Test
    fun theLeadCardsCallAndWhatsAppButtonsReachTheLead() {
        seed(BusinessContactEntity(phone = "+15555550143", name = "Leo Lead", isLead = true, leadStatus = "NEW"))
        onSignedInTab(WhoCallerTab.BUSINESS) {
            openSection("Leads")
            shows("Leo Lead")
            drainStartedActivities()
            click("Call")
            val call = shadowOf(app).nextStartedActivity
            assertTrue(call.action, call.action == Intent.ACTION_CALL || call.action == Intent.ACTION_DIAL)
            assertTrue(call.dataString.orEmpty().contains("5555550143"))
            click("WhatsApp")
            assertTrue(shadowOf(app).nextStartedActivity.dataString.orEmpty().contains("5555550143"))
        }
    }

    @Test
    fun theAppsMenuOpensTheTemplateManagerWhichSavesEditsAndDeletes() = onSignedInTab(WhoCallerTab.APPS_STORE) {
        // The database outlives a test; another test's saved message is taken away first.
        runBlocking { MessageTemplateManager.listTemplates(app).forEach { MessageTemplateManager.deleteTemplate(app, it) } }
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Message Templates Manager"))
        click("Message Templates Manager")
        click("New template")
        type("Title", "Opening hours")
        type("Message", "We are open 9 to 5.")
        click("Save")
        formClosed()
        shows("We are open 9 to 5.")
        click("Edit")
        type("Message", "We are open 10 to 6.")
        click("Save")
        formClosed()
        shows("We are open 10 to 6.")
        assertEquals(listOf("We are open 10 to 6."), runBlocking { MessageTemplateManager.listTemplates(app) }.map { it.body })
        click("Delete")
        shows("No saved messages yet.")
    }

    @Test
    fun theSmsConversationInsertsASavedTemplate() {
        runBlocking { MessageTemplateManager.saveTemplate(app, "Directions", "Turn left at the mill.") }
        val intent = Intent(app, MainActivity::class.java).putExtra("open_sms_phone", "+15555550144")
        onSignedInTab(WhoCallerTab.MESSAGES, intent) {
            click("Templates")
            shows("Directions")
            shows("Other apps")
            compose.onNode(hasText("Directions") and hasClickAction()).performClick()
            compose.waitForIdle()
            assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Turn left at the mill.")).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun webmailReadsSendsAndDeletesThroughTheMailServer() {
        val mailbox = "sales@business.example"
        val mail = startMailServer(mailbox, "mailbox-secret")
        try {
            GreenMailUtil.sendTextEmail(mailbox, "client@buyer.example", "First order", "Two crates.", mail.smtp.serverSetup)
            GreenMailUtil.sendTextEmail(mailbox, "other@buyer.example", "Second order", "One crate.", mail.smtp.serverSetup)
            onSignedInTab(WhoCallerTab.BUSINESS) {
                openSection("Webmail")
                click("Connect Email")
                type("Incoming Mail Server (Host)", "127.0.0.1")
                type("Port", mail.imap.port.toString())
                type("Email / Username", mailbox)
                type("Password / App Password", "mailbox-secret")
                click("Incoming server uses SSL")
                type("Outgoing SMTP Host", "127.0.0.1")
                type("Port (465 SSL / 587 TLS)", mail.smtp.port.toString())
                click("SMTP server uses SSL")
                click("Test incoming server")
                shows("Connected to IMAP Server successfully")
                click("Test SMTP server")
                shows("Connected to SMTP Outgoing Server successfully")
                click("Save All Settings")
                shows("Second order")
                shows("First order")

                compose.onAllNodes(hasText("Reply via SMTP") and hasClickAction())[0].performClick()
                type("Message Body", "They ship on Monday.")
                click("Send")
                compose.waitUntil(10_000) { mail.receivedMessages.any { GreenMailUtil.getBody(it).contains("They ship on Monday.") } }
                shows("To other@buyer.example")

                click("Inbox")
                shows("First order")
                compose.onAllNodes(hasText("Delete") and hasClickAction())[0].performClick()
                compose.waitForIdle()
                click("Trash")
                shows("order")
            }
        } finally {
            mail.stop()
        }
    }

    @Test
    fun theMarketingHubTestsItsProviderAndBroadcastsByEmail() {
        seed(BusinessContactEntity(phone = "+15555550149", name = "Mia Mail", company = "Mail Co", email = "mia@mail.example"))
        onSignedInTab(WhoCallerTab.BUSINESS) {
            openSection("Marketing hub")
            type("API key", "SG.key-from-the-test")
            type("Sender e-mail", "news@business.example")
            click("Save and test connection")
            shows("SendGrid")
            click("EMAIL")
            type("Subject", "Spring offer")
            type("Broadcast message ({name}, {company}, {code})", "Hello {name} of {company}")
            inView(compose.onNode(hasText("Send to", substring = true) and hasClickAction())).performClick()
            val mails = ThirdPartyStandIns.log(backend.backend.store).mail
            compose.waitUntil(10_000) { synchronized(mails) { mails.any { it.optString("to") == "mia@mail.example" } } }
            shows("Dispatched")
        }
    }

    @Test
    fun whatsAppBusinessSettingsConnectAndTheInboxSends() = onSignedInTab(WhoCallerTab.BUSINESS) {
        openSection("Whatsapp business settings")
        type("Phone number ID", "1029384756")
        type("Access token", "EAAG-token-from-the-test")
        click("Save and test connection")
        shows("Connected to WhatsApp Business")
        openSection("Whatsapp inbox api")
        click("New message")
        type("Number", "+15555550145")
        type("Message", "Your order is ready.")
        click("Send")
        val sent = ThirdPartyStandIns.log(backend.backend.store).whatsApp
        compose.waitUntil(10_000) { sent.isNotEmpty() }
        shows("You: Your order is ready.")
        assertEquals("Your order is ready.", sent.single().getString("body"))
    }

    @Test
    fun crmSettingsRegisterTheCompanyAndSwitchAutoSave() = onSignedInTab(WhoCallerTab.BUSINESS) {
        openSection("Crm settings")
        type("Company name", "Mill Works")
        click("Register company")
        shows("Organisation code: ORG")
        val prefs = UserPreferencesRepository(app)
        val code = prefs.getOrganizationProfileSync().orgCode
        assertTrue(code, code.startsWith("ORG") && backend.backend.store.organizations.containsKey(code))
        assertEquals("OWNER", runBlocking { prefs.businessOrgRole.first() })
        click("Auto-save work leads from calls")
        compose.waitUntil(5_000) { !runBlocking { prefs.autoSaveBusinessLogsEnabled.first() } }
    }

    @Test
    fun aClientsInvoiceButtonMakesAnInvoiceThatIsReceivable() {
        RazorpayXInvoiceManager.clearAllInvoices(app)
        seed(BusinessContactEntity(phone = "+15555550146", name = "Cara Client", leadStatus = "ONGOING_CLIENT", isLead = true,
            dealTitle = "Roof repair", closedDealAmount = 1000.0, advancePaidAmount = 400.0))
        onSignedInTab(WhoCallerTab.BUSINESS) {
            openSection("Ongoing clients")
            shows("Cara Client")
            drainStartedActivities()
            click("Invoice")
            val invoice = RazorpayXInvoiceManager.invoices.value.single()
            assertEquals(600.0, invoice.subtotalAmount, 0.001)
            assertEquals(708.0, RazorpayXInvoiceManager.getReceivablesSummary().totalOutstanding, 0.001)
            assertTrue(shadowOf(app).nextStartedActivity.dataString.orEmpty().contains("5555550146"))
        }
    }

    @Test
    fun aNewEnquiryReachesTheCloudWhole() {
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", phoneNumber = phone)
        CrmSharedWorkspaceSync.setEnabled(app, true)
        val enquiry = EnquiryEntity(enquiryNumber = "ENQ-7", phone = "+15555550147", name = "Eno", title = "Fence", requirement = "40 m", budget = 900.0)
        runBlocking { CloudBusinessCrmManager.syncEnquiryToCloud(app, enquiry).join() }
        val saved = backend.backend.store.enquiries.values.flatMap { it.values }.single()
        assertEquals("Fence", saved.getString("title"))
        assertEquals("40 m", saved.getString("requirement"))
    }

    @Test
    fun theSharedBookArrivesWhenTheSwitchIsTurnedOnAfterTheStart() {
        // The watch of an earlier test's application ends; this start begins its own.
        val watch = CloudBusinessCrmManager::class.java.getDeclaredField("sharedWorkspaceWatch").apply { isAccessible = true }
        (watch.get(CloudBusinessCrmManager) as Job?)?.cancel()
        backend.backend.store.crm.getOrPut("5555550190") { LinkedHashMap() }["5555550148"] =
            JSONObject().put("phone", "+15555550148").put("name", "Sam Shared")
        onSignedInTab(WhoCallerTab.CALLS) {
            compose.waitUntil(8_000) { (watch.get(CloudBusinessCrmManager) as Job?)?.isActive == true }
            CrmSharedWorkspaceSync.setEnabled(app, true)
            compose.waitUntil(8_000) { CloudBusinessCrmManager.businessContacts.value.any { it.name == "Sam Shared" } }
        }
    }
}
