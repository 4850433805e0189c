/*
 * Instant Chat, the Drive's cloud copy and shared links, the Location Manager's WhatsApp share and
 * the AI Prompt Gallery, each reached from MainActivity as a user reaches it, against the backend
 * stand-in: a peer's reply is shown once and read, a refused send shows as not sent, the chat is
 * cleared and the peer blocked; a Drive file is sent to the cloud, metered once it is, and its link
 * shared; a vault link opens its document; a saved place starts WhatsApp; a saved PNG status goes
 * to the gallery as a PNG; a prompt starts ChatGPT.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.AppConfig
import com.example.util.ContactDocumentVaultManager
import com.example.util.FeatureUsageTracker
import com.example.util.LocationManagerStore
import com.example.util.SavedLocation
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlinx.coroutines.test.resetMain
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ChatDriveShareTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /** The screens' last main-thread work runs first, so none of it reopens the database afterwards. */
    @After
    fun closeDatabase() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        FreshInstall.closeDatabase()
    }

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = WhoCallerDatabase.getDatabase(app)
    private val me = "9123456780"
    private val peer = "9876543210"

    /** Opens [tab] of MainActivity for a user who granted the essential permissions. */
    private fun onTab(tab: WhoCallerTab, check: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        if (SessionAuthManager.currentUser.value == null) {
            SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "u1", displayName = "Ravi", phoneNumber = me)
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check()
        }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** What the backend answers when [from] sends [text] to [to]. */
    private fun chatSend(from: String, to: String, text: String): JSONObject {
        val connection = URL(stand.backend.apiUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        val body = JSONObject(mapOf("action" to "send_chat_message", "sender_phone" to from, "recipient_phone" to to, "sender_name" to "Asha", "message_text" to text))
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    private fun thread() = runBlocking { db.personalChatDao().getMessagesForPeer(peer).first() }

    private fun openChatWithPeer() {
        compose.onNode(hasSetTextAction()).performTextInput(peer)
        compose.onNodeWithText("Start").performClick()
    }

    @Test
    fun aPeersReplyIsShownOnceAndMarkedRead() = onTab(WhoCallerTab.PERSONAL_CHAT) {
        chatSend(peer, me, "Lunch at one?")
        openChatWithPeer()
        waitFor { shows("← Lunch at one?") }
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Yes")
        compose.onNodeWithText("Send").performClick()
        waitFor { thread().any { it.messageText == "Yes" && it.status == "SENT" } }
        // Later fetches bring both messages again; each stays stored once.
        Thread.sleep(4_000)
        compose.waitForIdle()
        assertEquals(listOf("Lunch at one?" to "READ", "Yes" to "SENT"), thread().map { it.messageText to it.status })
    }

    @Test
    fun aRefusedSendShowsAsNotSentAndTheChatCanBeClearedAndThePeerBlocked() = onTab(WhoCallerTab.PERSONAL_CHAT) {
        openChatWithPeer()
        val backend = AppConfig.customApiUrl
        AppConfig.customApiUrl = "http://127.0.0.1:1/api.php"
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Hello")
        compose.onNodeWithText("Send").performClick()
        waitFor { shows("→ Hello  (not sent)") }
        AppConfig.customApiUrl = backend

        compose.onNodeWithText("Block").performClick()
        waitFor { shows("Unblock") }
        assertTrue(chatSend(peer, me, "Are you there?").optString("error").contains("blocked"))

        compose.onNodeWithText("Clear chat").performClick()
        waitFor { thread().isEmpty() }
    }

    @Test
    fun aDriveFileIsSentToTheCloudMeteredOnlyOnceSentAndItsLinkShared() {
        runBlocking {
            SessionAuthManager.signupWithEmailAndPassword("Ravi", "+91 91234 56780", "ravi@example.org", "secret-1", app) { ok, why -> assertTrue(why, ok) }
        }
        val file = ContactDocumentVaultManager.addTextNoteToVault(app, "+919000000111", "Meena Stores", "Invoice", "Total 500")
        val sent = { ContactDocumentVaultManager.findFileById(app, file.fileId)?.cloudUrl.orEmpty() }
        val metered = { FeatureUsageTracker.pendingUsageSnapshot()[FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC]?.actions ?: 0 }
        onTab(WhoCallerTab.WHO_CALLER_DRIVE) {
            waitFor { shows("Meena Stores") }
            compose.onNodeWithText("Meena Stores").performClick()
            compose.onNode(hasContentDescription("Copy Invoice.txt to the cloud")).performClick()
            waitFor { shows("Confirm & switch on") }
            assertEquals(0, metered())
            compose.onNodeWithText("Confirm & switch on").performClick()
            waitFor { sent().isNotEmpty() }
            assertEquals("Total 500", String(stand.backend.store.files.getValue(file.fileId).bytes))
            assertEquals(1, metered())
            // The row now shares the copy's link.
            compose.onNode(hasContentDescription("Share the link of Invoice.txt")).performClick()
            val shared = generateSequence { shadowOf(app).nextStartedActivity }
                .mapNotNull { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) }.toList()
            assertTrue(shared.toString(), shared.any { sent() in it.getStringExtra(Intent.EXTRA_TEXT).orEmpty() })
        }
    }

    @Test
    fun aVaultLinkOpensItsDocument() {
        val file = ContactDocumentVaultManager.addTextNoteToVault(app, "+919000000111", "Meena Stores", "Receipt", "Paid 500")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/f/${file.fileId}"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handlers = app.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
        assertTrue(handlers.toString(), MainActivity::class.java.name in handlers)
        ActivityScenario.launch<MainActivity>(link.setClass(app, MainActivity::class.java)).use {
            waitFor { shows("Your document is ready") }
            val opened = generateSequence { shadowOf(app).nextStartedActivity }
                .map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }.toList()
            assertTrue(opened.toString(), opened.any { it.action == Intent.ACTION_VIEW && "Receipt.txt" in it.dataString.orEmpty() })
        }
    }

    @Test
    fun sharingASavedPlaceStartsWhatsAppWithIt() {
        runBlocking { LocationManagerStore.save(app, SavedLocation("home", "Home", 12.9716, 77.5946)) }
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.whatsapp" }
        })
        onTab(WhoCallerTab.APPS_STORE) {
            val tile = hasClickAction() and hasText("Location Manager")
            compose.onAllNodes(hasScrollAction())[0].performScrollToNode(tile)
            compose.onNode(tile).performClick()
            waitFor { shows("Share") }
            compose.onNodeWithText("Share").performClick()
            waitFor { shows("Send on WhatsApp") }
            compose.onAllNodes(hasText("Home") and hasClickAction()).onLast().performClick()
            compose.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("+919876543210")
            compose.onNodeWithText("Send on WhatsApp").performClick()
            compose.waitForIdle()
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            val whatsApp = started.single { it.`package` == "com.whatsapp" }
            assertTrue(whatsApp.toUri(0), whatsApp.toUri(0).contains("12.9716"))
        }
    }

    @Test
    fun aSavedPngStatusGoesToTheGalleryAsAPng() {
        // The status tiles load through Coil, which needs the real main thread.
        kotlinx.coroutines.Dispatchers.resetMain()
        val statuses = java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")
        statuses.mkdirs()
        java.io.File(statuses, "sunset.png").writeBytes(byteArrayOf(1, 2, 3))
        onTab(WhoCallerTab.APPS_STORE) {
            val tile = hasClickAction() and hasText("WhatsApp Status Saver")
            compose.onAllNodes(hasScrollAction())[0].performScrollToNode(tile)
            compose.onNode(tile).performClick()
            waitFor { compose.onAllNodes(hasContentDescription("sunset.png")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("sunset.png"))[0].performClick()
            compose.onNode(hasClickAction() and hasText("Save")).performClick()
            compose.waitForIdle()
            val saved = shadowOf(app.contentResolver).insertStatements.single()
            assertEquals("image/png", saved.contentValues.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE))
        }
    }

    @Test
    fun aGalleryPromptOpensInChatGpt() {
        // The prompt's picture loads through Coil, which needs the real main thread; it is
        // answered here, so the test reaches no picture host.
        kotlinx.coroutines.Dispatchers.resetMain()
        coil.Coil.setImageLoader(coil.ImageLoader.Builder(app).okHttpClient {
            okhttp3.OkHttpClient.Builder().addInterceptor { chain ->
                okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(404).message("No picture")
                    .body(okhttp3.ResponseBody.create(null, "")).build()
            }.build()
        }.build())
        onTab(WhoCallerTab.AI_PROMPTS_GALLERY) { openThePromptInChatGpt() }
    }

    private fun openThePromptInChatGpt() {
        waitFor { compose.onAllNodes(hasClickAction() and hasText("Hyper-Realistic Studio Portrait")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("prompt_card_p1").performClick()
        compose.onNodeWithText("Open in ChatGPT").performClick()
        compose.waitForIdle()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.dataString.orEmpty().startsWith("https://chatgpt.com/?q=Raw%20cinematic") })
        assertFalse(shows("Open in ChatGPT"))
    }
}
