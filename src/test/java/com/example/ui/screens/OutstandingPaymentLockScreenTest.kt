/*
 * The outstanding-payment lock: the back button cannot dismiss it, it stays while the master says
 * money is owed, and it lifts only when the master reports the account clear. The master is a
 * small HTTP server on this machine that AppConfig is pointed at.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.activity.ComponentActivity
import com.example.util.AppConfig
import com.example.util.ComputeBillingManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutstandingPaymentLockScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private var server: HttpServer? = null

    /** Starts a master that answers every request with [body]. */
    private fun master(body: String) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        AppConfig.customApiUrl = "http://127.0.0.1:${server!!.address.port}/api"
    }

    @After
    fun stop() {
        server?.stop(0)
        AppConfig.customApiUrl = null
    }

    private val owed = ComputeBillingManager.BillingCycleOverview(outstandingAmountInr = 450.0)

    @Test
    fun backCannotDismissAndOwedMoneyKeepsTheLock() {
        master("""{"success":true,"unlocked":false,"isLocked":true,"outstandingAmountInr":450}""")
        var unlocked = 0
        compose.setContent { OutstandingPaymentLockScreen(owed, onPaymentSuccess = { unlocked++ }) }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Your bill is still open", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.activityRule.scenario.onActivity { assertFalse(it.isFinishing) }
        assertEquals(0, unlocked)
    }

    @Test
    fun unlocksWhenTheMasterReportsTheAccountClear() {
        master("""{"success":true,"unlocked":true,"isLocked":false,"outstandingAmountInr":0}""")
        var unlocked = 0
        compose.setContent { OutstandingPaymentLockScreen(owed, onPaymentSuccess = { unlocked++ }) }
        compose.waitUntil(10_000) { unlocked == 1 }
    }
}
