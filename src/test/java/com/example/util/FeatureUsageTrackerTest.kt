/*
 * The metering job: work a paid service does is kept as owed usage, sent to the master in a
 * batch, and dropped only once the master has charged it; a refusal for money keeps it owed and
 * holds paid services behind the payment lock. Free calling features are never metered. The
 * master is a JDK HTTP server on loopback that AppConfig's setting points at; each test starts as
 * a new install.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureUsageTrackerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private var status = 200
    private var answer = ""

    @Before
    fun setUp() {
        FreshInstall.reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api.php") { exchange ->
                val bytes = answer.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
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
    fun owedUsageSurvivesARefusalForMoneyAndSettlesWhenCharged() {
        val tag = FeatureUsageTracker.TAG_AI_CALORIE_TRACKER
        FeatureUsageTracker.chargeAction(context, tag, 2)
        assertTrue(FeatureUsageTracker.hasPendingUsage())

        status = 402
        answer = """{"success":false,"reason":"INSUFFICIENT_COMPUTE_BALANCE","rejectedTags":["$tag"]}"""
        assertFalse(runBlocking { FeatureUsageTracker.flushPendingUsage(context) })
        assertTrue(FeatureUsageTracker.hasPendingUsage())
        assertFalse(ComputeBillingManager.isPremiumFeatureAllowed(context))

        status = 200
        answer = """{"success":true,"chargedTags":["$tag"]}"""
        assertTrue(runBlocking { FeatureUsageTracker.flushPendingUsage(context) })
        assertFalse(FeatureUsageTracker.hasPendingUsage())
    }

    @Test
    fun freeCallingFeaturesAreNeverMetered() {
        FeatureUsageTracker.chargeAction(context, "DIALER", 3)
        FeatureUsageTracker.startLocalMeter(context, "CALL_HISTORY")
        assertFalse(FeatureUsageTracker.hasPendingUsage())
        assertFalse(FeatureUsageTracker.hasRunningMeters())
    }
}
