/*
 * The session's main path: a cloud session that the backend opens becomes the signed-in account,
 * survives a restart through the encrypted store, and a refusal that names a device conflict is
 * recorded. The backend is a JDK HTTP server on loopback that AppConfig's setting points at;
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAuthManagerTest {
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
    fun openedSessionIsSignedInAndSurvivesARestart() = runBlocking {
        answer = """{"success":true,"token":"wc_auth_0123456789abcdef","expiresAt":${System.currentTimeMillis() + 3_600_000},
            "user":{"uid":"uid_15550102000","name":"Asha Rao"}}"""
        val outcome = SessionAuthManager.mintCloudSession(
            context,
            SessionAuthManager.UserProfile(uid = "uid_15550102000", phoneNumber = "+15550102000", authToken = "proof")
        )

        assertTrue(outcome.isOpened)
        assertEquals("Asha Rao", SessionAuthManager.currentUser.value?.displayName)
        assertTrue(SessionAuthManager.sessionUsableAsIs("wc_auth_0123456789abcdef"))

        SessionAuthManager._currentUser.value = null
        SessionAuthManager._sessionResolved.value = false
        SessionAuthManager.initialize(context)
        assertEquals("wc_auth_0123456789abcdef", SessionAuthManager.currentUser.value?.authToken)
        assertTrue(SessionAuthManager.isUserAuthenticated(context))
    }

    @Test
    fun refusalNamingADeviceConflictIsRecorded() = runBlocking {
        answer = """{"success":false,"error":"Held by another account","releaseToken":"rel-1","deviceId":"D1"}"""
        val outcome = SessionAuthManager.mintCloudSession(context, SessionAuthManager.UserProfile(uid = "uid_2"))

        assertFalse(outcome.isOpened)
        assertEquals("Held by another account", SessionAuthManager.messageForAFailedSignUp(outcome))
        assertEquals("rel-1", SessionAuthManager.deviceConflict.value?.releaseToken)
    }
}
