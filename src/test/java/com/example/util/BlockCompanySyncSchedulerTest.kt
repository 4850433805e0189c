/*
 * The weekly company sync: for each country the phone's copy holds, the master's list is merged in
 * and the run's outcome recorded; a master that cannot answer is recorded as a failed run and the
 * copy is kept. The master is a JDK HTTP server on loopback that AppConfig's setting points at;
 * Robolectric has no key store, so the vault opens plain preferences.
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockCompanySyncSchedulerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private var status = 200
    private var answer = ""

    @Before
    fun setUp() {
        FreshInstall.reset()
        // The phone's copy of the list is opened once a process: an earlier test's copy holds its
        // own countries, so this test opens a copy of its own.
        BlockCompanyCatalogue::class.java.getDeclaredField("openedStore").apply { isAccessible = true }.set(null, null)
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
    fun theMastersListIsMergedAndAFailedRunKeepsTheCopy() {
        BlockCompanyCatalogue.install(context)
        val store = BlockCompanyCatalogue.localStore()!!
        store.markMasterChecked("IN")

        answer = """{"success":true,"companies":[{"id":"c1","name":"Acme Loans","category":"Loans"},
            {"id":"c2","name":"Zen Insurance","aliases":["Zen"]}]}"""
        assertEquals("OK:2", runBlocking { BlockCompanySyncScheduler.runSync(context) })
        assertEquals(listOf("Acme Loans"), store.find("IN", "acme", 10).map { it.name })
        assertEquals("OK:2", store.lastSyncOutcome())

        status = 500
        assertEquals("FAILED", runBlocking { BlockCompanySyncScheduler.runSync(context) })
        assertEquals("FAILED", store.lastSyncOutcome())
        assertEquals(2, store.rowCount("IN"))
    }
}
