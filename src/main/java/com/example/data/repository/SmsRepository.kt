/*
 * Wraps SmsDao and Android's SMS, subscription and contacts services so the app keeps its own
 * message store in step with the phone. Reads are passthroughs to the DAO. Writes come from three
 * paths: saveIncomingMessage stores a received text with a resolved sender name, sendSms sends
 * through a chosen SIM and records the outgoing row, and syncDeviceSms imports the device's recent
 * history. The import compares outgoing device rows with rows sendSms already stored, using
 * SENT_DUPLICATE_WINDOW_MS, so the same sent text is not kept twice. Sending and syncing failures
 * are logged through SafeLog instead of thrown, and sendSms reports them in its Result.
 */
package com.example.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.example.data.dao.SmsDao
import com.example.data.model.SmsEntity
import com.example.util.ContactLookupHelper
import com.example.util.MessageChatRules
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * The context is used for permission checks, system services and content resolver queries, so it
 * must stay valid for the repository's lifetime.
 */
class SmsRepository(private val smsDao: SmsDao, private val context: Context) {

    private companion object {
        const val TAG = "SmsRepository"
        /**
         * Upper bound on device rows read in one sync. Every cursor row counts toward it,
         * including rows later skipped for a blank address. It matters most when the last-resort
         * query returns the whole table unfiltered.
         */
        const val LAST_RESORT_MAX_ROWS = 10_000

        /**
         * How close (timestamp + body) a device SMS row must be to an
         * app-side OUTGOING row to be treated as the same message for merging.
         */
        const val SENT_DUPLICATE_WINDOW_MS = 5 * 60 * 1000L
    }

    /**
     * Created once when the repository is built, so every collector reads the same Flow object.
     */
    val allMessages: Flow<List<SmsEntity>> = smsDao.getAllMessages()
    
    /**
     * Matches on the address string as given. sendSms stores only digits and plus, while synced
     * rows keep the provider's raw address, so the caller must pass the form that was stored.
     */
    fun getConversation(phone: String): Flow<List<SmsEntity>> {
        return smsDao.getMessagesForConversation(phone)
    }

    /**
     * One bounded page of the inbox; the page size is limited by
     * MessageChatRules.pageSize.
     */
    suspend fun getMessagePage(offset: Int, limit: Int = 50): List<SmsEntity> = withContext(Dispatchers.IO) {
        // A negative offset is clamped to 0 before querying, and the requested limit goes through
        // MessageChatRules.pageSize before it reaches the DAO.
        smsDao.getMessagesPage(
            offset = offset.coerceAtLeast(0),
            limit = MessageChatRules.pageSize(limit)
        )
    }

    /** Counts all stored messages. */
    suspend fun countMessages(): Int = withContext(Dispatchers.IO) {
        smsDao.countMessages()
    }

    /** Counts the unread messages. */
    suspend fun countUnreadMessages(): Int = withContext(Dispatchers.IO) {
        smsDao.countUnreadMessages()
    }

    /** Stores an incoming message, preferring a real contact name over the number. */
    suspend fun saveIncomingMessage(address: String, body: String, timestamp: Long, senderName: String? = null) {
        // Blank names and placeholder labels such as "Unknown Caller" are discarded, so they never
        // reach storage and the contact lookup below gets a chance.
        val cleanSenderName = senderName
            ?.takeUnless { it.isBlank() || it.equals("Unknown Caller", ignoreCase = true) || it.equals("Unknown Number", ignoreCase = true) }
        // Falls back to "Unknown" for phone-like addresses with no usable contact name, and to the
        // raw address for other senders, so the stored name is never null.
        val resolvedSenderName = cleanSenderName ?: run {
            // Keeping only digits and plus decides whether the address is a number: "+1 555 123
            // 4567" becomes "+15551234567" (12 characters) and counts as phone-like. An
            // alphanumeric sender ID leaves fewer than 7 characters, and any address containing a
            // hyphen is never phone-like.
            val normalizedAddress = address.replace(Regex("[^0-9+]"), "")
            val isPhoneLikeAddress = normalizedAddress.length >= 7 && !address.contains("-")
            try {
                // The lookup runs on the caller's dispatcher. A name that is blank, a placeholder,
                // or that PhoneNumberNormalizer.isSameNumber matches to the address is rejected,
                // and any exception is treated as no match.
                val lookup = ContactLookupHelper.resolveCaller(context, address)
                lookup.name
                    .takeUnless { it.isBlank() || it.equals("Unknown", ignoreCase = true) || it.equals("Unknown Caller", ignoreCase = true) || it.equals("Unknown Number", ignoreCase = true) }
                    ?.takeUnless { candidate -> PhoneNumberNormalizer.isSameNumber(candidate, address) }
            } catch (e: Exception) {
                null
            } ?: if (isPhoneLikeAddress) "Unknown" else address
        }

        // Every incoming row starts unread. simSlot is not set here, so it takes SmsEntity's
        // default.
        val msg = SmsEntity(address = address, body = body, timestamp = timestamp, isIncoming = true, isRead = false, senderName = resolvedSenderName)
        smsDao.insertMessage(msg)
    }

    /** Sends a text through the chosen SIM and records it locally. */
    suspend fun sendSms(phone: String, message: String, simSlot: Int = 1): Result<Boolean> = withContext(Dispatchers.IO) {
        // These checks run before any telephony work, so a missing permission or a blank phone or
        // message returns a failed Result without sending or storing anything.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return@withContext Result.failure(SecurityException("SEND_SMS permission is not granted"))
        }
        if (phone.isBlank() || message.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("Phone and message cannot be blank"))
        }

        // For example, "(555) 123-4567" becomes "5551234567", and that same cleaned number is both
        // sent to and stored.
        val cleanNumber = phone.replace(Regex("[^0-9+]"), "")

        return@withContext try {
            // Resolve the SubscriptionId of the specified SIM slot (1-based)
            var targetSubscriptionId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID
            try {
                val subscriptionManager =
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                val activeSubs = subscriptionManager?.activeSubscriptionInfoList
                if (!activeSubs.isNullOrEmpty()) {
                    // simSlot is 1-based while simSlotIndex is 0-based, so slot 2 looks for index
                    // 1. If no active subscription sits in that slot, the first active one is used
                    // instead.
                    val targetIndex = simSlot - 1
                    val sub = activeSubs.firstOrNull { it.simSlotIndex == targetIndex } ?: activeSubs.firstOrNull()
                    if (sub != null) targetSubscriptionId = sub.subscriptionId
                }
            } catch (e: Exception) {
                // A failure here only leaves the ID invalid, which routes the send through the
                // default SmsManager below.
                SafeLog.w(TAG, "Could not read the SIM subscriptions", e)
            }

            // Pick the right SmsManager instance for the chosen SIM slot
            val smsManager = when {
                targetSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID -> {
                    // Android 12 (API 31) and later obtain SmsManager as a system service; older
                    // versions use the static factories.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(targetSubscriptionId)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getSmsManagerForSubscriptionId(targetSubscriptionId)
                    }
                }
                else -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        context.getSystemService(SmsManager::class.java)!!
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()
                    }
                }
            }

            // A message longer than one text is sent in parts.
            val parts = smsManager.divideMessage(message)
            // No sent or delivery intents are passed, so the carrier's outcome is never reported
            // back. Success here means only that the send call returned without throwing.
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(cleanNumber, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(cleanNumber, null, message, null, null)
            }

            // Record the outgoing message locally under the normalized address.
            val sentEntity = SmsEntity(
                address = cleanNumber,
                body = message,
                timestamp = System.currentTimeMillis(),
                isIncoming = false, // Sent
                isRead = true,      // Read since it's our own message
                simSlot = simSlot
            )
            // The row is written only after the send call returns, and its timestamp is taken
            // after sending. syncDeviceSms later compares this row with the device's own copy.
            smsDao.insertMessage(sentEntity)

            Result.success(true)
        } catch (e: Exception) {
            SafeLog.e(TAG, "Could not send the text message", e)
            // Any exception from SmsManager or the DAO insert lands here, so a send that went out
            // but failed to store also reports failure.
            Result.failure(e)
        }
    }

    suspend fun markAsRead(phone: String) {
        // The address is passed to the DAO unchanged, without the cleaning that sendSms applies.
        smsDao.markConversationAsRead(phone)
    }

    suspend fun deleteConversation(phone: String) {
        // The address is passed to the DAO unchanged, so it must be in the form the conversation
        // was stored under.
        smsDao.deleteConversation(phone)
    }

    /**
     * Brings the phone's own text-message history into the app (requires READ_SMS).
     *
     * Each message is labelled with the contact name found on this device,
     * and simSlot=1.
     */
    suspend fun syncDeviceSms(): Unit = withContext(Dispatchers.IO) {
        // Without READ_SMS the sync returns quietly without touching the store. READ_CONTACTS is
        // optional and only affects naming.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return@withContext

        // Resolve the phone's contact names once; a permission failure must not stop the SMS sync.
        val phoneToName = LinkedHashMap<String, String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try {
                context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    while (cursor.moveToNext()) {
                        val name = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                        val number = if (numIdx >= 0) cursor.getString(numIdx) else null
                        if (!name.isNullOrBlank() && !number.isNullOrBlank() && !name.equals("Unknown", ignoreCase = true)) {
                            // Each contact number is keyed twice: "+1 555-123-4567" gives
                            // "+15551234567" and its last 10 characters "5551234567". An address
                            // with or without the country code then finds the name, and a later
                            // contact with the same number overwrites an earlier one.
                            val norm = number.replace(Regex("[^0-9+]"), "")
                            if (norm.isNotBlank()) {
                                phoneToName[norm] = name.trim()
                                if (norm.length >= 7) {
                                    phoneToName[norm.takeLast(10)] = name.trim()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "Could not read the phone's contact names", e)
            }
        }

        // Query the last 100 days; fall back to simpler queries if the provider rejects one.
        try {
            val smsUri = Uri.parse("content://sms")
            // 100 days times 86,400,000 ms per day gives the start of the import window.
            val sinceMs = System.currentTimeMillis() - 100L * 86_400_000L
            val recentWhere = "date >= ?"
            val recentArgs = arrayOf(sinceMs.toString())
            // Three attempts are made in turn: the narrow projection with the date filter, then
            // all columns with the same filter, then the whole table unfiltered and unsorted. Each
            // failure yields null and moves on to the next attempt.
            var smsCursor = try {
                context.contentResolver.query(
                    smsUri,
                    arrayOf("_id", "address", "body", "date", "type", "read"),
                    recentWhere,
                    recentArgs,
                    "date DESC"
                )
            } catch (e: Exception) {
                null
            }
            if (smsCursor == null) {
                smsCursor = try {
                    context.contentResolver.query(
                        smsUri,
                        null,
                        recentWhere,
                        recentArgs,
                        "date DESC"
                    )
                } catch (e: Exception) {
                    null
                }
            }
            // Without a provider date predicate, rows are still capped at LAST_RESORT_MAX_ROWS below.
            if (smsCursor == null) {
                smsCursor = try {
                    context.contentResolver.query(smsUri, null, null, null, null)
                } catch (e: Exception) {
                    null
                }
            }
            // If every query failed, nothing is imported and the sync ends without logging.
            if (smsCursor == null) return@withContext
            val entities = ArrayList<SmsEntity>()
            var imported = 0
            smsCursor.use { cursor ->
                val addrIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")
                val typeIndex = cursor.getColumnIndex("type")
                val readIndex = cursor.getColumnIndex("read")

                while (cursor.moveToNext()) {
                    if (imported++ >= LAST_RESORT_MAX_ROWS) break
                    val address = if (addrIndex >= 0) cursor.getString(addrIndex) else null
                    if (address.isNullOrBlank()) continue
                    val body = if (bodyIndex >= 0) cursor.getString(bodyIndex) ?: "" else ""
                    val timestamp = if (dateIndex >= 0) cursor.getLong(dateIndex) else System.currentTimeMillis()
                    val type = if (typeIndex >= 0) cursor.getInt(typeIndex) else Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
                    // Only the inbox type counts as incoming, so sent, draft, outbox and failed
                    // rows are all imported as outgoing.
                    val isIncoming = type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
                    val isRead = if (readIndex >= 0) cursor.getInt(readIndex) == 1 else true
                    val norm = address.replace(Regex("[^0-9+]"), "")
                    val isPhoneLikeAddress = norm.length >= 7 && !address.contains("-")
                    // The exact normalized key is tried first, then the last 10 characters when
                    // the address has at least 10. For example, "+15551234567" can still reach
                    // "5551234567".
                    val realName = phoneToName[norm] ?: if (norm.length >= 10) phoneToName[norm.takeLast(10)] else null
                    // Same naming rule as saveIncomingMessage: "Unknown" for phone-like addresses,
                    // the raw address for others.
                    val resolvedName = realName ?: if (isPhoneLikeAddress) "Unknown" else address
                    entities.add(
                        SmsEntity(
                            address = address,
                            body = body,
                            timestamp = timestamp,
                            isIncoming = isIncoming,
                            isRead = isRead,
                            senderName = resolvedName,
                            simSlot = 1
                        )
                    )
                }
            }
            if (entities.isEmpty()) return@withContext

            // Only sent SMS rows that the app has NOT ALREADY recorded locally.
            val minTs = entities.minOf { it.timestamp }
            val maxTs = entities.maxOf { it.timestamp }
            val existingSent = smsDao.getOutgoingMessagesBetween(
                from = minTs - SENT_DUPLICATE_WINDOW_MS,
                to = maxTs + SENT_DUPLICATE_WINDOW_MS
            )

            // Incoming device rows pass through unchecked. An outgoing row is dropped when
            // MessageThreadMatcher.isSameSentMessage pairs it with any app-recorded sent row
            // inside the window.
            val filtered = entities.filter { incoming ->
                if (incoming.isIncoming) return@filter true
                val isDuplicate = existingSent.any { local ->
                    MessageThreadMatcher.isSameSentMessage(
                        firstAddress = local.address,
                        firstBody = local.body,
                        firstTimestamp = local.timestamp,
                        secondAddress = incoming.address,
                        secondBody = incoming.body,
                        secondTimestamp = incoming.timestamp,
                        windowMillis = SENT_DUPLICATE_WINDOW_MS
                    )
                }
                !isDuplicate
            }

            if (filtered.isNotEmpty()) {
                smsDao.insertMessagesIgnore(filtered)
            }
        } catch (e: Exception) {
            // Any failure in the queries, the mapping or the DAO calls ends the sync with a log
            // entry and no exception to the caller. Rows are inserted in one batch, so nothing
            // from this run is stored if the failure comes before that call.
            SafeLog.e(TAG, "Could not bring the phone's messages into the app", e)
        }
    }
}
