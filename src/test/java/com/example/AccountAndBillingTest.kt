/*
 * Sign-in, account and billing jobs reached from MainActivity as a user reaches them, answered by
 * the backend stand-in on loopback: signing in with Google or with this phone's number, password recovery, the
 * Profile tab's account actions and public profile, the usage page's notice, spend alert and voucher, and the
 * forced update wall. The billing stand-in answers unpaid throughout.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountAndBillingTest {
    @get:Rule(order = 0) val stand = StandInBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val phone = "+919000000911"

    private lateinit var activity: MainActivity

    /** Starts MainActivity past the permission gate, on [tab] when one is given. */
    private fun launched(tab: WhoCallerTab? = null, check: () -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { activity = it; if (tab != null) ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check()
        }
    }

    /** A signed-up account of the stand-in, signed in. */
    private fun signedUp() = runBlocking {
        SessionAuthManager.signupWithEmailAndPassword("Asha Rao", phone, "asha@example.org", "secret-1", app) { _, _ -> }
        assertTrue(SessionAuthManager.currentUser.value != null)
    }

    private fun click(text: String) {
        val node = hasText(text)
        compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(node) }
        compose.onNode(node).performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewUserSignsInWithThisPhonesNumber() = launched {
        click("Sign In using your SIM instead")
        compose.onNode(hasText("Number on this phone")).performTextInput(phone)
        click("Continue with this number")
        compose.waitUntil(15_000) { SessionAuthManager.currentUser.value != null }
        assertTrue(phone.endsWith(SessionAuthManager.currentUser.value!!.phoneNumber.takeLast(10)))
    }

    @Test
    fun aNewUserSignsInWithTheirGoogleAccount() {
        System.setProperty("whocaller.googleWebClientId", "web-client.apps.example")
        try {
            launched {
                click("Continue with Google")
                val asked = shadowOf(activity).nextStartedActivityForResult
                val account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(
                    """{"id":"g-1","tokenId":"google-id-token","email":"lena@example.org","displayName":"Lena Patel",""" +
                        """"obfuscatedIdentifier":"g-1","expirationTime":"9999999999","grantedScopes":[]}"""
                )
                shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
                compose.waitUntil(15_000) { SessionAuthManager.currentUser.value?.email == "lena@example.org" }
            }
        } finally {
            System.clearProperty("whocaller.googleWebClientId")
        }
    }

    @Test
    fun forgotPasswordSendsRecoveryForTheEnteredEmail() = launched {
        compose.onNode(hasText("Registered Email Address")).performTextInput("asha@example.org")
        click("Forgot Password?")
        shows("Password recovery email sent to asha@example.org")
    }

    @Test
    fun theProfileTabsAccountActionsReachTheAccount() {
        signedUp()
        launched(WhoCallerTab.PROFILE) {
            val account = stand.backend.store.accountByEmail("asha@example.org")!!
            compose.onNode(hasSetTextAction() and hasText("asha@example.org")).performTextReplacement("asha.rao@example.org")
            click("Keep this e-mail on my account")
            compose.waitUntil(15_000) { account.email == "asha.rao@example.org" }

            click("Confirm this phone for my number")
            shows("This phone is confirmed for ${SessionAuthManager.currentUser.value!!.phoneNumber}")
            click("Release this phone")
            shows("This phone is released.")

            click("Delete my account")
            compose.onNode(hasText("Delete") and hasClickAction()).performClick()
            compose.waitUntil(15_000) { account.deletionRequestedAt > 0L && SessionAuthManager.currentUser.value == null }
        }
    }

    @Test
    fun aPublishedProfileCarriesItsHandleAndLinks() {
        signedUp()
        launched(WhoCallerTab.PROFILE) {
            compose.onNode(hasSetTextAction() and hasText("Handle")).performTextReplacement("asharao")
            compose.onNode(hasText("Link title")).performScrollTo().performTextInput("Portfolio")
            compose.onNode(hasText("Link address")).performScrollTo().performTextInput("https://asha.example.org")
            click("Add link")
            click("Publish my profile")
            compose.waitUntil(15_000) { stand.backend.store.profiles["asharao"]?.optJSONArray("links")?.length() == 1 }
            shows("Mark my profile unpublished on this phone only")
        }
    }

    @Test
    fun pickedPicturesJoinThePublicGalleryAndCover() {
        signedUp()
        val photo = java.io.File(app.cacheDir, "gallery.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        launched(WhoCallerTab.PROFILE) {
            click("Publish my profile")
            compose.waitUntil(15_000) { stand.backend.store.profiles.isNotEmpty() }
            compose.onNode(hasText("Add a gallery photo")).performScrollTo().performClick()
            compose.waitForIdle()
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
            compose.waitUntil(15_000) { stand.backend.store.profiles.values.any { it.optJSONArray("gallery")?.length() == 1 } }
            shows("Gallery: 1 photo(s)")

            compose.onNode(hasText("Change my cover picture")).performScrollTo().performClick()
            compose.waitForIdle()
            val askedCover = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(askedCover.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
            compose.waitUntil(15_000) { stand.backend.store.profiles.values.any { it.optString("coverPhotoUrl").isNotEmpty() } }
        }
    }

    /** Opens the usage page from Settings for a signed-up account. */
    private fun onTheUsagePage(check: () -> Unit) {
        signedUp()
        launched(WhoCallerTab.SETTINGS) {
            click("Usage and billing")
            check()
        }
    }

    @Test
    fun addMoneyWithNothingOwedShowsTheBillingNotice() = onTheUsagePage {
        click("Add money")
        shows("Nothing is owed on this cycle.")
    }

    @Test
    fun theSpendAlertIsSetForTheAccount() = onTheUsagePage {
        click("Set spend alert")
        compose.onNode(hasText("Amount (₹)")).performTextInput("250")
        compose.onNode(hasText("Save")).performClick()
        shows("Alert set at")
        compose.waitUntil(15_000) { stand.backend.store.billing.values.any { it.alertAmountInr == 250.0 } }
    }

    @Test
    fun aVoucherGetsTheBillingServicesAnswer() = onTheUsagePage {
        compose.onNode(hasText("Voucher code")).performScrollTo().performTextInput("WINTER-TEST")
        click("Redeem voucher")
        shows("Invalid or expired voucher code.")
    }

    @Test
    fun theForcedUpdateWallOpensGooglePlayNotTheDownload() {
        val store = stand.backend.store
        synchronized(store) {
            store.publishedRelease = org.json.JSONObject().put("playStoreVersionCode", 999_999).put("playStoreVersionName", "99.0")
                .put("forceUpdate", true).put("apkUrl", store.baseUrl + "/file.php?id=release")
        }
        launched {
            shows("Update required")
            click("Open Google Play")
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.data?.scheme == "market" })
        }
    }
}
