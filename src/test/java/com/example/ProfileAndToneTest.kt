/*
 * Issue 27, items 5 to 7, reached from MainActivity with the backend stand-in on loopback: the
 * notification tone chosen in Settings is the sound of the channel a missed call's notice is posted
 * on, My profile changes the account's name, and a publish the backend refuses changes nothing.
 * Issue 32, item 1: after a refused handle, a cover picture still goes onto the published profile.
 * Issue 43, number 46: after a publish, the links shown are the published profile's, with its ids.
 */
package com.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.standin.StandInBackendRule
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ProfileAndToneTest {
    @get:Rule(order = 0) val stand = StandInBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** A signed-up account of the stand-in, signed in, with MainActivity open on [tab]. */
    private fun onTab(tab: WhoCallerTab, phone: String, check: (MainActivity) -> Unit) {
        runBlocking { SessionAuthManager.signupWithEmailAndPassword("Asha Rao", phone, "asha${phone.takeLast(3)}@example.org", "secret-1", app) { _, _ -> } }
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            var activity: MainActivity? = null
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab); activity = it }
            check(activity!!)
        }
    }

    /** Scrolls to the node labelled [label]; types [text] into it, or clicks it when none is given. */
    private fun use(label: String, text: String? = null) {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(label))
        if (text != null) compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        else compose.onNode(hasText(label)).performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theChosenNotificationToneIsTheSoundOfTheMissedCallsChannel() = onTab(WhoCallerTab.SETTINGS, "+919000000971") { activity ->
        val tone = Uri.parse("content://media/internal/audio/media/43")
        use("Notification tone")
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        compose.waitForIdle()

        val service = org.robolectric.Robolectric.buildService(WhoCallerInCallService::class.java).create().get()
        service.onCallRemoved(com.example.testutil.TestCalls.call("+919000000972", android.telecom.Call.STATE_DISCONNECTED))
        val manager = app.getSystemService(NotificationManager::class.java)!!
        fun missed() = shadowOf(manager).allNotifications.filter { it.category == Notification.CATEGORY_MISSED_CALL }
        compose.waitUntil(15_000) { missed().isNotEmpty() }
        assertEquals(tone, manager.getNotificationChannel(missed().single().channelId).sound)
    }

    @Test
    fun myProfileChangesTheAccountsName() = onTab(WhoCallerTab.PROFILE, "+919000000973") {
        use("Account name", "Asha Mehta")
        use("Change my name")
        val account = stand.backend.store.accountByEmail("asha973@example.org")!!
        compose.waitUntil(15_000) { account.name == "Asha Mehta" && SessionAuthManager.currentUser.value?.displayName == "Asha Mehta" }
    }

    @Test
    fun aHandleAnotherUserHoldsIsRefusedAndNothingChanges() {
        val theirs = JSONObject().put("handle", "lena").put("displayName", "Lena Patel").put("phone", "+919000000974")
        stand.backend.store.profiles["lena"] = theirs
        onTab(WhoCallerTab.PROFILE, "+919000000975") {
            use("Handle", "lena")
            use("Publish my profile")
            shows("That username is already taken.")
            assertTrue(compose.onAllNodes(hasText("Your profile is public", substring = true)).fetchSemanticsNodes().isEmpty())
            assertEquals("", com.example.data.repository.UserPreferencesRepository(app).sharedPrefs.getString("user_profile_handle", "").orEmpty())
            assertEquals(theirs, stand.backend.store.profiles["lena"])
        }
    }

    @Test
    fun aCoverPictureAfterARefusedHandleGoesOntoThePublishedProfile() {
        stand.backend.store.profiles["lena"] = JSONObject().put("handle", "lena").put("displayName", "Lena Patel").put("phone", "+919000000976")
        val photo = java.io.File(app.cacheDir, "cover.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        onTab(WhoCallerTab.PROFILE, "+919000000977") { activity ->
            use("Publish my profile")
            shows("Your profile is public as @asharao")
            use("Handle", "lena")
            use("Publish my profile")
            shows("That username is already taken.")
            use("Change my cover picture")
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            shows("Cover picture saved.")
            assertTrue(stand.backend.store.profiles["asharao"]!!.optString("coverPhotoUrl").isNotEmpty())
            assertEquals("", stand.backend.store.profiles["lena"]!!.optString("coverPhotoUrl"))
        }
    }

    @Test
    fun aFirstPublishShowsThePublishedProfilesLinksSoARemovalReachesIt() {
        // The account's earlier profile, kept under its e-mail alone from before its number was on it.
        val old = JSONObject().put("id", 1).put("title", "Old site").put("url", "https://old.example.org")
        stand.backend.store.profiles["ashaold"] = JSONObject().put("handle", "ashaold").put("email", "asha978@example.org").put("links", org.json.JSONArray().put(old))
        onTab(WhoCallerTab.PROFILE, "+919000000978") {
            shows("Old site")
            use("Handle", "ashanew")
            use("Link title", "Blog")
            use("Link address", "https://blog.example.org")
            use("Add link")
            use("Publish my profile")
            shows("Your profile is public as @ashanew")
            compose.onNode(hasContentDescription("Delete") and hasAnySibling(hasText("Blog"))).performScrollTo().performClick()
            compose.onNode(hasText("Remove")).performClick()
            val links = stand.backend.store.profiles["ashanew"]!!.getJSONArray("links")
            compose.waitUntil(15_000) { links.length() == 1 }
            assertEquals("Old site", links.getJSONObject(0).optString("title"))
        }
    }
}
