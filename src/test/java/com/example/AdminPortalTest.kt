/*
 * The admin portal as a signed-in user reaches it: the header's menu, the administrator password,
 * then the dashboard's filter chips, each showing its own blocks; "Reload your wallet" reads the
 * wallet the backend holds for the account; Overview's team card counts the paired phones and the
 * usage lines name each feature by its title.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.ui.WhoCallerTab
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.AccountActions
import standin.backend.ownerKey

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class AdminPortalTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val phone = "+919000000941"

    @After
    fun closeDatabase() = FreshInstall.closeDatabase()

    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun filter(label: String, vararg blocks: String) {
        compose.onNodeWithTag("admin_filters").performScrollToNode(hasText(label))
        tap(label)
        compose.waitUntil(15_000) { blocks.all(::shown) }
    }

    /** Signs up, opens the admin portal from the header's menu and unlocks it, then runs [check]. */
    private fun inThePortal(check: () -> Unit) {
        System.setProperty(AccountActions.ADMIN_PASSWORD_PROPERTY, "open-sesame")
        try {
            runBlocking { SessionAuthManager.signupWithEmailAndPassword("Meera Iyer", phone, "meera@example.org", "secret-1", app) { _, _ -> } }
            shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
                compose.onNodeWithTag("header_overflow_button").performClick()
                tap(destinationTitle(WhoCallerTab.ADMIN_PORTAL))
                compose.onNodeWithText("Administrator password").performScrollTo().performTextInput("open-sesame")
                tap("Unlock the portal")
                compose.waitUntil(20_000) { shown("Your spending") }
                check()
            }
        } finally {
            System.clearProperty(AccountActions.ADMIN_PASSWORD_PROPERTY)
        }
    }

    @Test
    fun theUnlockedPortalShowsEachFiltersBlocks() = inThePortal {
        filter("Unit Economics", "What Each Part Costs You", "No prices published yet")
        filter("Growth & Viral", "Growth & Sharing", "Nothing is counted here yet")
        filter("Security & Audit", "Your privacy and security", "Check my records")
        stand.backend.setPaid(phone, 100.0)
        filter("Billing Diagnostics", "Your account at a glance", "Wallet ₹0.00 · spent ₹0.00 · PAY_AS_YOU_GO")
        tap("Reload your wallet")
        compose.waitUntil(15_000) { shown("Wallet ₹100.00 · spent ₹0.00 · PAY_AS_YOU_GO") }
    }

    @Test
    fun theTeamCardCountsPairedPhonesAndUsageLinesNameTheFeature() {
        runBlocking {
            val staff = WhoCallerDatabase.getDatabase(app).staffDeviceDao()
            staff.insertStaffDevice(StaffDeviceEntity("staff_942", "Ravi Paired", "+919000000942"))
            staff.insertStaffDevice(StaffDeviceEntity("staff_943", "Uma Pending", "+919000000943", pairingStatus = "PENDING"))
        }
        synchronized(stand.backend.store) { stand.backend.store.billingOf(ownerKey(phone)).minutesByTag["SMART_CALL_ALARM"] = 42 }
        inThePortal {
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("1") and hasAnySibling(hasText("Your team")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            filter("Billing Diagnostics", "Refresh the mirror now")
            tap("Refresh the mirror now")
            filter("Receivables & Usage", "Smart Call Wake-up Alarms & Audio Calls · 42 min · ₹0.00")
        }
    }
}
