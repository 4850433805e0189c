/*
 * The billing cycle job: the master's cycle figures reach the wallet state; an overdue cycle
 * holds paid services, and only fresh figures showing nothing owed let them run again. The master
 * is a JDK HTTP server on loopback that AppConfig's setting points at.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComputeBillingManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private var answer = ""

    @Before
    fun setUp() {
        FreshInstall.reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api.php") { exchange ->
                val bytes = answer.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        AppConfig.customApiUrl = "http://127.0.0.1:${server.address.port}/api.php"
    }

    @After
    fun tearDown() {
        server.stop(0)
        AppConfig.customApiUrl = null
    }

    @Test
    fun anOverdueCycleHoldsPaidServicesUntilTheMasterShowsItPaid() {
        answer = """{"success":true,"billingCycle":{"cycleStatus":"OVERDUE","isOverdue":true,
            "outstandingAmountInr":250.0,"totalPayableInr":250.0,
            "itemizedBreakdown":[{"featureTag":"AI_CALORIE_TRACKER","minutesUsed":12,"ratePerMinInr":2.5,"subtotalInr":30.0}]}}"""
        runBlocking { ComputeBillingManager.fetchBillingCycleOverview(context, true).join() }
        val cycle = ComputeBillingManager.walletState.value.billingCycle
        assertTrue(cycle.isFiguresRefreshed)
        assertEquals(250.0, cycle.totalPayableInr, 0.001)
        assertEquals(12, cycle.itemizedBreakdown.single().minutesUsed)
        assertFalse(ComputeBillingManager.isPremiumFeatureAllowed(context))
        assertFalse(runBlocking { ComputeBillingManager.verifyOutstandingPayment(context) })

        answer = """{"success":true,"billingCycle":{"cycleStatus":"ACTIVE"}}"""
        assertTrue(runBlocking { ComputeBillingManager.verifyOutstandingPayment(context) })
        assertTrue(ComputeBillingManager.isPremiumFeatureAllowed(context))
    }
}
