/*
 * Keeps the WhatsApp call log that WhatsAppCallTracker reads. Once the user grants notification
 * access (PermissionCompat.openNotificationListenerSettings points at this class), every call
 * notice posted by WhatsApp, WhatsApp Business or Botim is turned into a row of whatsapp_calls:
 * a ringing notice adds an INCOMING call, an ongoing-call notice marks it ANSWERED (or adds an
 * OUTGOING call when nothing rang), its removal stores the call's length, and a missed-call notice
 * marks the unanswered call MISSED. Notices are handled one at a time, in the order they arrive.
 */
package com.example.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.WhatsAppCallChannel
import com.example.data.model.WhatsAppCallEntity
import com.example.util.SafeLog
import com.example.util.WhatsAppCallTracker
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WhatsAppCallNotificationListenerService : NotificationListenerService() {

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Held through the handling of one notice: its database calls suspend, and the single thread
     * alone would let the next notice start in between.
     */
    private val noticeLock = Mutex()

    /** Notification key of each ongoing call → its row id, the time it was answered and its type. */
    private val ongoingCalls = ConcurrentHashMap<String, Triple<Long, Long, String>>()

    override fun onListenerConnected() {
        WhatsAppCallTracker.initialize(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val channel = WhatsAppCallChannel.forPackage(sbn.packageName) ?: return
        val extras = sbn.notification.extras
        val name = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (name.isEmpty()) return
        val isVideo = text.contains("video", ignoreCase = true)
        val category = sbn.notification.category
        inOrder {
            try {
                val dao = WhoCallerDatabase.getDatabase(applicationContext).whatsAppCallDao()
                when {
                    category == Notification.CATEGORY_MISSED_CALL ||
                        (category != Notification.CATEGORY_MESSAGE && MISSED_TEXT.containsMatchIn(text)) -> {
                        val rang = dao.findUnansweredIncomingCall(name, null, channel, sbn.postTime, RING_WINDOW_MILLIS)
                        val last = dao.findCallForNotice(name, null, channel, sbn.postTime, RING_WINDOW_MILLIS)
                        when {
                            rang != null -> dao.markCallAsMissed(rang.id)
                            last?.callType != MISSED -> dao.insert(call(name, MISSED, isVideo, sbn.postTime, channel))
                        }
                    }
                    category != Notification.CATEGORY_CALL -> Unit
                    extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) -> {
                        if (ongoingCalls.containsKey(sbn.key)) return@inOrder
                        val rang = dao.findUnansweredIncomingCall(name, null, channel, sbn.postTime, RING_WINDOW_MILLIS)
                        ongoingCalls[sbn.key] = if (rang != null) {
                            dao.updateCallDuration(rang.id, 0, ANSWERED)
                            Triple(rang.id, sbn.postTime, ANSWERED)
                        } else {
                            Triple(dao.insert(call(name, OUTGOING, isVideo, sbn.postTime, channel)), sbn.postTime, OUTGOING)
                        }
                    }
                    dao.findCallForNotice(name, null, channel, sbn.postTime, RING_WINDOW_MILLIS) == null ->
                        dao.insert(call(name, INCOMING, isVideo, sbn.postTime, channel))
                }
            } catch (error: Exception) {
                SafeLog.w(TAG, "A call notice could not be logged", error)
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        val (id, answeredAt, callType) = ongoingCalls.remove(sbn.key) ?: return
        val seconds = ((System.currentTimeMillis() - answeredAt) / 1000).toInt().coerceAtLeast(0)
        inOrder {
            try {
                WhoCallerDatabase.getDatabase(applicationContext).whatsAppCallDao().updateCallDuration(id, seconds, callType)
            } catch (error: Exception) {
                SafeLog.w(TAG, "The call length could not be stored", error)
            }
        }
    }

    /** Runs [work] after every notice that arrived before it has been handled. */
    private fun inOrder(work: suspend () -> Unit) = scope.launch { noticeLock.withLock { work() } }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun call(name: String, type: String, isVideo: Boolean, time: Long, channel: String) =
        WhatsAppCallEntity(callerName = name, callType = type, isVideo = isVideo, timestamp = time, channel = channel)

    private companion object {
        const val TAG = "WhatsAppCallListener"
        const val INCOMING = "INCOMING"
        const val ANSWERED = "ANSWERED"
        const val OUTGOING = "OUTGOING"
        const val MISSED = "MISSED"

        /** How long before a missed-call or ongoing notice the ringing notice may have come. */
        const val RING_WINDOW_MILLIS = 2 * 60 * 1000L

        /** "Missed voice call", "2 missed video calls" … */
        val MISSED_TEXT = Regex("""missed (voice |video )?calls?""", RegexOption.IGNORE_CASE)
    }
}
