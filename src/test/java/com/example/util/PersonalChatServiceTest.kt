/*
 * Instant chat: a sent message is stored, posted to the backend with its sender, recipient and
 * text, and marked SENT; one the backend refuses because the recipient blocked the sender is
 * marked BLOCKED and reported as a failure. The backend is a JDK HTTP server on loopback.
 */
package com.example.util

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalChatServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private val posted = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var answer = """{"success":true}"""

    @Before
    fun setUp() {
        FreshInstall.reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api.php") { exchange ->
                posted += JSONObject(exchange.requestBody.readBytes().decodeToString())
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
    fun messageIsPostedAndMarkedSentOrBlocked() = runBlocking {
        val chat = PersonalChatService(app)
        val sent = chat.sendMessage("+91 98123 45670", "+91 99887 76655", "Asha", " Hello there ").getOrThrow()
        assertEquals("SENT", sent.status)
        val body = posted.single()
        assertEquals("send_chat_message", body.getString("action"))
        assertEquals("+919812345670", body.getString("sender_phone"))
        assertEquals("+919988776655", body.getString("recipient_phone"))
        assertEquals("Hello there", body.getString("message_text"))

        answer = """{"success":false,"error":"You are blocked by this user"}"""
        assertTrue(chat.sendMessage("+919812345670", "+919988776655", "Asha", "Still there?").isFailure)
        val stored = chat.getConversationFlow("+919988776655").first().associate { it.messageText to it.status }
        assertEquals(mapOf("Hello there" to "SENT", "Still there?" to "BLOCKED"), stored)
    }
}
