/*
 * The Profile tab's public links, reached from MainActivity: a link already public is edited and
 * another removed, and both changes reach the backend stand-in's store.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class ProfileLinksTest {
    @get:Rule(order = 0) val stand = StandInBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val phone = "+919000000977"

    private fun link(id: Int, title: String, url: String) = JSONObject().put("id", id).put("title", title).put("url", url).put("icon", "🔗")

    private fun scrolledTo(text: String) {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        compose.waitForIdle()
    }

    @Test
    fun aPublicLinkIsEditedAndAnotherRemoved() {
        runBlocking {
            SessionAuthManager.signupWithEmailAndPassword("Ravi Links", phone, "ravi@example.org", "secret-1", app) { _, _ -> }
        }
        assertTrue(SessionAuthManager.currentUser.value != null)
        val links = JSONArray().put(link(1, "Blog", "https://ravi.example.org/blog")).put(link(2, "Shop", "https://ravi.example.org/shop"))
        stand.backend.store.profiles["ravilinks"] = JSONObject().put("handle", "ravilinks").put("phone", phone).put("email", "ravi@example.org").put("links", links)

        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(WhoCallerTab.PROFILE) }
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Shop")).fetchSemanticsNodes().isNotEmpty() }

            scrolledTo("Blog")
            compose.onAllNodes(hasContentDescription("Edit"))[0].performClick()
            compose.waitForIdle()
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Journal")
            scrolledTo("Save")
            compose.onNode(hasText("Save")).performClick()
            compose.waitUntil(15_000) { links.optJSONObject(0)?.optString("title") == "Journal" }

            scrolledTo("Shop")
            compose.onAllNodes(hasContentDescription("Delete"))[1].performClick()
            compose.waitForIdle()
            compose.onNode(hasText("Remove")).performClick()
            compose.waitUntil(15_000) { links.length() == 1 }
            assertTrue(links.optJSONObject(0).optString("title") == "Journal")
        }
    }
}
