/*
 * Keeps one-to-one chat messages in a local database and exchanges them with a cloud API over
 * HTTP. Every phone number goes through cleanPhone before it reaches the database or a request, so
 * rows and payloads share one key form. Reads return the DAO's flows. Writes and network calls run
 * on Dispatchers.IO. sendMessage stores a PENDING row first and then sets its status from the
 * server's answer. syncRemoteMessages inserts only fetched messages that no stored row already
 * matches. Block and unblock change the local flag first and then send the change to the server,
 * which is only logged if it fails.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.PersonalChatMessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PersonalChatService(private val context: Context) {

    /**
     * The database handle comes from getDatabase with this context, and both DAOs below are taken
     * from it.
     */
    private val db = WhoCallerDatabase.getDatabase(context)
    private val chatDao = db.personalChatDao()
    private val callerDao = db.callerDao()
    /**
     * One HTTP client is shared by every request this class sends.
     */
    private val client = AppConfig.buildPinnedClient()

    /**
     * Retrieves live updating list of messages in a 1-on-1 conversation.
     */
    fun getConversationFlow(peerPhone: String): Flow<List<PersonalChatMessageEntity>> {
        // Normalizing here makes "0555 123" and "555123" select the same conversation, because
        // both clean to "555123".
        val normalizedPeer = cleanPhone(peerPhone)
        // Returned without a dispatcher switch, because the flow itself does the database work
        // when it is collected.
        return chatDao.getMessagesForPeer(normalizedPeer)
    }

    /**
     * Retrieves the list of recent conversations.
     */
    fun getRecentConversationsFlow(): Flow<List<PersonalChatMessageEntity>> {
        return chatDao.getRecentConversations()
    }

    /**
     * Gets unread message count for a specific peer.
     */
    suspend fun getUnreadCount(peerPhone: String): Int {
        // The count is read on the IO dispatcher, so callers on the main thread don't block.
        return withContext(Dispatchers.IO) {
            val normalizedPeer = cleanPhone(peerPhone)
            chatDao.getUnreadCountForPeer(normalizedPeer)
        }
    }

    /**
     * Marks a conversation as read.
     */
    suspend fun markConversationRead(peerPhone: String) {
        withContext(Dispatchers.IO) {
            val normalizedPeer = cleanPhone(peerPhone)
            // Uses the same cleaned key as getConversationFlow, so a raw number in another format
            // still reaches the same rows.
            chatDao.markConversationRead(normalizedPeer)
        }
    }

    /**
     * Deletes an entire conversation locally.
     */
    suspend fun deleteConversation(peerPhone: String) {
        withContext(Dispatchers.IO) {
            val normalizedPeer = cleanPhone(peerPhone)
            // Only local rows are removed; no request is sent to the server.
            chatDao.deleteConversation(normalizedPeer)
        }
    }

    /**
     * Sends a chat message to a peer.
     * Immediately saves the message with PENDING status, then sends it to the cloud API; a send the
     * server refuses or never receives is kept as FAILED.
     */
    suspend fun sendMessage(
        senderPhone: String,
        recipientPhone: String,
        senderName: String,
        text: String
    ): Result<PersonalChatMessageEntity> {
        return withContext(Dispatchers.IO) {
            val normalizedSender = cleanPhone(senderPhone)
            val normalizedRecipient = cleanPhone(recipientPhone)
            val trimmedText = text.trim()

            // The check runs after trim, so text of only spaces fails here and no row is stored.
            if (trimmedText.isEmpty()) {
                return@withContext Result.failure(IllegalArgumentException("Message text cannot be empty."))
            }

            // 1. Check if recipient is blocked before sending
            if (callerDao.isCallerBlocked(normalizedRecipient)) {
                // The method returns before the insert, so a blocked recipient leaves no row
                // behind.
                return@withContext Result.failure(IllegalStateException("Cannot send message: Contact is blocked."))
            }

            // 2. Save to the local database instantly
            val entity = PersonalChatMessageEntity(
                senderPhone = normalizedSender,
                recipientPhone = normalizedRecipient,
                peerPhone = normalizedRecipient, // Outgoing, so peer is recipient
                senderName = senderName,
                messageText = trimmedText,
                isIncoming = false,
                status = "PENDING",
                createdAt = System.currentTimeMillis()
            )

            // The returned row id is the key for every later updateStatus call. savedEntity
            // carries it so the caller gets the stored id.
            val insertedId = chatDao.insertMessage(entity)
            val savedEntity = entity.copy(id = insertedId)

            // 3. Transmit to the cloud API
            try {
                val remoteUrl = AppConfig.cloudApiUrl
                val jsonPayload = JSONObject().apply {
                    put("action", "send_chat_message")
                    put("sender_phone", normalizedSender)
                    put("recipient_phone", normalizedRecipient)
                    put("sender_name", senderName)
                    put("message_text", trimmedText)
                }

                // All four fields are the cleaned or trimmed values, so the server sees the same
                // data as the local row.
                val requestBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(remoteUrl)
                    .post(requestBody)
                    .build()

                // execute blocks this IO thread until a response arrives, and use closes the
                // response afterwards. A non-2xx response skips this block and ends as FAILED
                // below.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        // An empty or non-JSON body makes this constructor throw, so the catch
                        // below handles it and the row becomes FAILED.
                        val jsonResponse = JSONObject(bodyString)
                        val success = jsonResponse.optBoolean("success", false)

                        if (success) {
                            // Update the local entry to reflect successful delivery
                            chatDao.updateStatus(insertedId, "SENT")
                            return@withContext Result.success(savedEntity.copy(status = "SENT"))
                        } else {
                            // When the server sends no error field, this default text is used. It
                            // doesn't contain "blocked", so that case ends as FAILED.
                            val errorMsg = jsonResponse.optString("error", "Failed to deliver message")
                            // Only an error text that contains "blocked" in any case marks the row
                            // BLOCKED. Every other refusal falls through to FAILED.
                            if (errorMsg.contains("blocked", ignoreCase = true)) {
                                chatDao.updateStatus(insertedId, "BLOCKED")
                                return@withContext Result.failure(IllegalStateException("Message blocked by recipient."))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Network errors and JSON parse errors both end here. They are logged, and the
                // code then goes on to the FAILED update.
                SafeLog.w("PersonalChatService", "The message did not reach the server", e)
            }

            // Any outcome other than success or a block leaves the message unsent
            chatDao.updateStatus(insertedId, "FAILED")
            // The failure doesn't carry the saved row. Collectors of the conversation flow see the
            // row with its new FAILED status.
            Result.failure(IllegalStateException("The message was not sent."))
        }
    }

    /**
     * Synchronizes remote messages from the Cloud API for a specific peer conversation.
     */
    suspend fun syncRemoteMessages(userPhone: String, peerPhone: String) {
        withContext(Dispatchers.IO) {
            val normalizedUser = cleanPhone(userPhone)
            val normalizedPeer = cleanPhone(peerPhone)

            // A number that cleans to an empty string, such as "000", sends no request.
            if (normalizedUser.isEmpty() || normalizedPeer.isEmpty()) return@withContext

            try {
                val remoteUrl = AppConfig.cloudApiUrl
                val jsonPayload = JSONObject().apply {
                    put("action", "get_chat_messages")
                    put("user_phone", normalizedUser)
                    put("peer_phone", normalizedPeer)
                    // The server is asked for at most 50 messages in one sync.
                    put("limit", 50)
                }

                val requestBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(remoteUrl)
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val jsonResponse = JSONObject(bodyString)
                        if (jsonResponse.optBoolean("success", false)) {
                            val msgsArray = jsonResponse.optJSONArray("messages") ?: JSONArray()
                            // Each stored message (sender and text) stands for one fetched copy, so a
                            // message fetched again, or one this phone sent, is stored once.
                            val stored = chatDao.getMessagesForPeer(normalizedPeer).first()
                                .filter { it.status != "FAILED" && it.status != "BLOCKED" }
                                .groupingBy { it.senderPhone to it.messageText }.eachCount().toMutableMap()
                            // Example: two local rows (A, "hi") with status SENT and three fetched
                            // copies of (A, "hi"). The first two copies use up the count of 2, and
                            // only the third is inserted. FAILED and BLOCKED rows are not counted,
                            // so a server copy of a message that failed locally is inserted as a
                            // new row.
                            for (i in 0 until msgsArray.length()) {
                                val remoteMessage = msgsArray.getJSONObject(i)
                                val sPhone = cleanPhone(remoteMessage.optString("sender_phone"))
                                val rPhone = cleanPhone(remoteMessage.optString("recipient_phone"))
                                val textStr = remoteMessage.optString("message_text")
                                // A message is incoming only if it was addressed to the user. Any
                                // other message counts as outgoing.
                                val isIncomingFlag = rPhone == normalizedUser
                                // A message without created_at_ms is stamped with the time of this
                                // sync.
                                val timeMs = remoteMessage.optLong("created_at_ms", System.currentTimeMillis())

                                // The key is the cleaned sender plus the exact text, so texts that
                                // differ only in spaces or case don't match.
                                val copies = stored[sPhone to textStr] ?: 0
                                if (copies > 0) {
                                    stored[sPhone to textStr] = copies - 1
                                } else if (textStr.isNotBlank()) {
                                    // peerPhone is set to the synced peer and not taken from the
                                    // message, so every inserted row joins this conversation.
                                    val entity = PersonalChatMessageEntity(
                                        senderPhone = sPhone,
                                        recipientPhone = rPhone,
                                        peerPhone = normalizedPeer,
                                        senderName = remoteMessage.optString("sender_name", ""),
                                        messageText = textStr,
                                        isIncoming = isIncomingFlag,
                                        status = remoteMessage.optString("status", "DELIVERED"),
                                        createdAt = timeMs
                                    )
                                    chatDao.insertMessage(entity)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Sync failures are ignored; locally stored messages stay as they are
            }
        }
    }

    /**
     * Blocks a peer's phone number locally and sends a block command to the cloud API.
     */
    suspend fun blockUser(blockerPhone: String, blockedPhone: String, reason: String = "Chat Spam") {
        // The local flag is set before the request. The block therefore takes effect even when the
        // server can't be reached.
        withContext(Dispatchers.IO) {
            val normalizedBlocker = cleanPhone(blockerPhone)
            val normalizedBlocked = cleanPhone(blockedPhone)

            // 1. Save to the local blocked callers table
            callerDao.setBlockedStatus(normalizedBlocked, true)

            // 2. Transmit cloud block status
            try {
                val remoteUrl = AppConfig.cloudApiUrl
                val jsonPayload = JSONObject().apply {
                    put("action", "block_chat_user")
                    put("blocker_phone", normalizedBlocker)
                    put("blocked_phone", normalizedBlocked)
                    // reason defaults to "Chat Spam" when the caller passes none.
                    put("reason", reason)
                }

                val requestBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(remoteUrl)
                    .post(requestBody)
                    .build()

                // The response is closed unread, so a refusal from the server is not noticed and
                // the local block stays.
                client.newCall(request).execute().use { /* Discard response body */ }
            } catch (e: Exception) {
                // Any failure is only logged, and the request is not retried.
                SafeLog.w("PersonalChatService", "Something in this part did not work", e)
            }
        }
    }

    /**
     * Unblocks a peer's phone number locally and on the cloud API.
     */
    suspend fun unblockUser(blockerPhone: String, blockedPhone: String) {
        // Mirrors blockUser: the local flag is cleared first, and then the server is told.
        withContext(Dispatchers.IO) {
            val normalizedBlocker = cleanPhone(blockerPhone)
            val normalizedBlocked = cleanPhone(blockedPhone)

            // 1. Remove from local blocked callers
            callerDao.setBlockedStatus(normalizedBlocked, false)

            // 2. Transmit cloud unblock status
            try {
                val remoteUrl = AppConfig.cloudApiUrl
                val jsonPayload = JSONObject().apply {
                    put("action", "unblock_chat_user")
                    put("blocker_phone", normalizedBlocker)
                    put("blocked_phone", normalizedBlocked)
                }

                val requestBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(remoteUrl)
                    .post(requestBody)
                    .build()

                // As in blockUser, the status and body of the response are ignored.
                client.newCall(request).execute().use {}
            } catch (e: Exception) {
                // If the request fails, the number stays unblocked locally and may still be
                // blocked on the server.
                SafeLog.w("PersonalChatService", "Something in this part did not work", e)
            }
        }
    }

    /**
     * Checks if a peer is in the local blocked list.
     */
    suspend fun isUserBlocked(phone: String): Boolean {
        return withContext(Dispatchers.IO) {
            val normalized = cleanPhone(phone)
            // Only the local flag is read, so blocks made on the server alone don't show here.
            callerDao.isCallerBlocked(normalized)
        }
    }

    // Keeps only digits and '+'; leading zeros are stripped unless the number starts with '+'
    private fun cleanPhone(raw: String): String {
        // Everything except digits and '+' is removed, including '+' signs' neighbours such as
        // spaces and dashes, but a '+' in the middle is kept.
        val regex = Regex("[^0-9+]")
        val cleaned = raw.replace(regex, "")
        // Example: "0049 555" becomes "49555" and "+0049 555" becomes "+0049555". Input with no
        // digits, or only zeros, gives an empty string.
        return if (cleaned.startsWith("+")) cleaned else cleaned.trimStart('0')
    }
}
