/*
 * The nightly backup uploads nothing before the person agrees, and uploads the profile once they
 * agreed to it and left its automatic switch on. The backend is a JDK HTTP server on loopback
 * that AppConfig's setting points at.
 */
package com.example.receiver

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.example.testutil.FreshInstall
import com.example.util.AppConfig
import com.sun.net.httpserver.HttpServer
import io.mockk.mockk
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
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
class NightlyBackupWorkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private val actions = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        FreshInstall.reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api.php") { exchange ->
                actions += exchange.requestURI.query.orEmpty().substringAfter("action=").substringBefore('&')
                val bytes = """{"success":true}""".toByteArray()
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

    private fun runWork(): ListenableWorker.Result = runBlocking {
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executor { it.run() }, Dispatchers.Default, mockk(relaxed = true), mockk(relaxed = true), mockk(relaxed = true), mockk(relaxed = true),
        )
        NightlyBackupWork(app, params).doWork()
    }

    private fun lastOutcome() = app.getSharedPreferences("whocaller_local_backup_meta", Context.MODE_PRIVATE)
        .getString("last_automatic_backup_outcome", null)

    @Test
    fun uploadsTheProfileOnlyOnceTheConsentAllows() {
        assertEquals(ListenableWorker.Result.success(), runWork())
        assertEquals(NightlyBackupWork.OUTCOME_SKIPPED, lastOutcome())
        assertFalse("backup_profile_data" in actions)

        app.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("contacts_backup_consent_granted", true)
            .putString("contacts_backup_consent_scope", "PROFILE")
            .putBoolean("auto_backup_profile_enabled", true)
            .commit()
        assertEquals(ListenableWorker.Result.success(), runWork())
        assertEquals(NightlyBackupWork.OUTCOME_SUCCEEDED, lastOutcome())
        assertTrue(actions.toString(), "backup_profile_data" in actions)
    }
}
