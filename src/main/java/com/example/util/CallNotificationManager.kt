/*
 * Builds, posts and clears the notifications for a phone call as it moves through ringing,
 * outgoing, active, held and ended. Each show function makes sure the channels exist, cancels the
 * notices that must not sit beside the new one, resolves a display name and builds a CallStyle
 * notice with custom RemoteViews. It then hands the notice to safelyNotify, which ties it to the
 * call service's foreground state and falls back to a plain notice on failure. After posting it
 * restarts a main-thread watcher that clears everything once the call reads as ended. The ended
 * notice stops that watcher and runs its own generation-guarded clean-up timers, whose shared
 * counters live in atomics.
 */
package com.example.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.example.CallActivity
import com.example.CallManager
import com.example.R
import com.example.receiver.CallActionReceiver
import com.example.ui.theme.TronBlue
import com.example.ui.theme.TronRed
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One process-wide instance. Its show functions are called from callers' threads, while the
 * watcher runs on the main dispatcher and the clean-ups run on IO, so every piece of shared state
 * is an atomic or volatile value.
 */
object CallNotificationManager {
    /**
     * The system keeps a channel's vibration, sound and importance as first created, so changing
     * the settings below only takes effect under a new id; initChannels deletes the earlier ids it
     * knows of.
     */
    const val INCOMING_CHANNEL_ID = "incoming_call_channel_v6"
    const val ONGOING_CHANNEL_ID = "ongoing_call_channel_v3"
    /**
     * Three separate ids let the ringing, active and ended notices be posted and cancelled on
     * their own. The ongoing and incoming ids also serve as foreground-service notification ids,
     * and the incoming one doubles as a PendingIntent request code in getReturnPendingIntent.
     */
    const val INCOMING_NOTIFICATION_ID = 2001
    const val ONGOING_NOTIFICATION_ID = 1001
    const val DISCONNECTED_NOTIFICATION_ID = 4001

    // How long the "call ended" notice stays up.
    private val ENDED_NOTICE_LIFETIME_MILLIS = 2000L

    // A re-shown "call ended" notice replaces the previous one; a timer armed
    // for the earlier notice must not clear the later one, so every notice
    // carries a generation number and its timer only clears if the number is
    // still current.
    private val endedNoticeGeneration = AtomicLong(0L)

    /**
     * Set only after both default channels have been created, and never cleared here, so later
     * initChannels calls skip channel creation unless forceRefresh is passed.
     */
    private val initialized = AtomicBoolean(false)

    // Main-thread scope for the call-state watcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Background scope for the delayed notice clean-ups.
    private val clearingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the clear-timer of the latest ended notice, so that showing a new one cancels the old
     * timer before arming its own.
     */
    private val endedNoticeTimer = AtomicReference<Job?>(null)

    // Bumped on every call notice posting, so a pending clean-up leaves a
    // newer call notice alone.
    private val callNoticeGeneration = AtomicLong(0L)

    /**
     * Flipped once by compareAndSet, so the full-screen grant is logged at most once per process,
     * even when two incoming notices race.
     */
    private val screenTakeOverStateLogged = AtomicBoolean(false)

    // Timing of the call-state polling started by watchForTheCallToEnd.
    private const val WATCH_GRACE_MILLIS = 800L
    /**
     * Worked timing: the watcher waits 800 ms, then reads every 300 ms and closes after 2 ended
     * readings in a row, so the earliest close is about 800 + 300 + 300 = 1400 ms after it starts.
     * A single reading that is not ended resets the count to zero.
     */
    private const val WATCH_INTERVAL_MILLIS = 300L
    private const val WATCH_READINGS_BEFORE_CLOSING = 2

    // How many times, and how far apart, the call notices are cleared again
    // after the "call ended" notice is shown.
    private const val CALL_WIDGET_CLEANUP_PASSES = 4
    /**
     * With these values the passes run about 800, 1600, 2400 and 3200 ms after the ended notice is
     * posted.
     */
    private const val CALL_WIDGET_CLEANUP_MILLIS = 800L

    // Timeout of the incoming-call notice.
    private const val RINGING_NOTICE_LIFETIME_MILLIS = 5 * 60 * 1000L

    /**
     * These two broadcast request codes stay apart from the 1002–1006 codes used for the in-call
     * action broadcasts below.
     */
    private const val ANSWER_REQUEST_CODE = 2012
    private const val DECLINE_REQUEST_CODE = 2013

    // Opens the call screen; set from outside, may be null.
    @Volatile
    private var callScreenOpener: (() -> Unit)? = null

    fun setCallScreenOpener(opener: (() -> Unit)?) {
        callScreenOpener = opener
    }

    // Asks the registered opener to show the call screen; a failure is only logged.
    private fun askForTheCallScreen() {
        // The field is read once into a local, so a concurrent reset to null between the check and
        // the call cannot cause a null call.
        val opener = callScreenOpener ?: return
        try {
            opener()
        } catch (e: Throwable) {
            SafeLog.e("CallNotificationManager", "The call screen could not be opened on request", e)
        }
    }

    // Whether the system lets an incoming-call notice use a full-screen intent.
    fun canTakeOverScreenWithFullScreenIntent(context: Context): Boolean {
        // NotificationManager.canUseFullScreenIntent exists only from API 34, so older releases
        // are treated as granted.
        if (Build.VERSION.SDK_INT < 34) {
            // Before 34 the grant does not need to be asked for.
            return true
        }
        // Without the notification service the answer is false, and the incoming notice is posted
        // without a full-screen intent.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return false
        return try {
            // A failing check also counts as not granted, so the caller never attaches a
            // full-screen intent it could not verify.
            nm.canUseFullScreenIntent()
        } catch (e: Throwable) {
            SafeLog.w("CallNotificationManager", "The screen takeover could not be read on this phone", e)
            false
        }
    }

    /**
     * Does nothing below Android O, which has no channels. The console channels are handled before
     * the initialized check, so turning the console look on later still creates them on the next
     * call.
     */
    fun initChannels(context: Context, forceRefresh: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ensureConsoleCallChannels(context)
        if (initialized.get() && !forceRefresh) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Clean up all older versions
        try {
            // All deletions share one try, so an exception stops the rest of this list; the
            // current channels below are still created afterwards.
            nm.deleteNotificationChannel("ongoing_call_channel")
            nm.deleteNotificationChannel("ongoing_call_channel_v2")
            nm.deleteNotificationChannel("whocaller_incoming_call_channel")
            nm.deleteNotificationChannel("incoming_call_channel_v2")
            nm.deleteNotificationChannel("incoming_call_channel_v3")
            nm.deleteNotificationChannel("incoming_call_channel_v4")
            nm.deleteNotificationChannel("incoming_call_channel_v5")
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "A retired call channel could not be cleared", e)
        }

        // High importance allows heads-up display, while the null sound and disabled vibration
        // keep the in-call notice silent.
        val ongoingChannel = NotificationChannel(
            ONGOING_CHANNEL_ID,
            "Active & Ongoing Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Persistent in-call controls pinned at the very top of all apps in the notification drawer"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ongoingChannel)

        // Only vibrates while ringing; the null sound means this channel plays no tone itself. The
        // pattern waits 0 ms, then vibrates 1000 ms and pauses 1000 ms.
        val incomingChannel = NotificationChannel(
            INCOMING_CHANNEL_ID,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notice that can take the screen over while the phone rings"
            setShowBadge(false)
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 1000, 1000)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(incomingChannel)

        initialized.set(true)
    }

    // While the console look is on, the call notices use their own channels,
    // lit in the console's accent colours.
    private fun ensureConsoleCallChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!TronNotificationChannels.isConsoleOn(context)) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Same settings as the default channels, plus a notification light tinted with the theme
        // accent for that call kind; the ids must match the ones passed to
        // TronNoticeLook.channelFor in the show functions.
        val ringing = NotificationChannel(
            "whocaller_tron_incoming_calls_channel_v1",
            "Incoming Calls - Console",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notice that can take the screen over while the phone rings"
            setShowBadge(false)
            enableLights(true)
            lightColor = TronNotificationTheme.accentFor(TronNotificationTheme.Kind.INCOMING_CALL).toArgb()
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 1000, 1000)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ringing)
        val ongoing = NotificationChannel(
            "whocaller_tron_ongoing_calls_channel_v1",
            "Active & Ongoing Calls - Console",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Persistent in-call controls pinned at the very top of all apps in the notification drawer"
            setShowBadge(false)
            enableLights(true)
            lightColor = TronNotificationTheme.accentFor(TronNotificationTheme.Kind.OUTGOING_CALL).toArgb()
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ongoing)
    }

    /**
     * Worked order: a caller-supplied name that survives vetting wins outright. Otherwise a blank
     * or "Unknown" number gives "Unknown Caller". Any other number goes through the fast cache,
     * then a synchronous phone-book query, then the contacts cache, then the active call's name.
     * If nothing usable turns up, the formatted number is shown. For example, name "Incoming Call"
     * with no cached entry falls all the way through to formatDisplay(cleanPhone).
     */
    private fun resolveNotificationDisplayName(context: Context, cleanPhone: String, name: String): String {
        val nameResolved = vettedNameFor(name, cleanPhone)
        if (nameResolved.isNotBlank()) return nameResolved

        if (cleanPhone.isBlank() || cleanPhone == "Unknown") return "Unknown Caller"

        // Fast cache first, then the phone book, the contacts cache and the
        // active call's own name.
        var cachedName = FastCacheManager.getFastName(cleanPhone)
        if (cachedName == null) {
            // This lookup runs synchronously on the calling thread and only when the fast cache
            // had nothing.
            cachedName = FastCacheManager.queryPhonebookSync(context, cleanPhone)
        }
        if (cachedName == null) {
            cachedName = FastCacheManager.contactsCache[cleanPhone]?.name
        }
        if (cachedName == null) {
            // The active call's name is borrowed only when its number is the same as this one, so
            // a name from a different call cannot leak onto this notice.
            if (PhoneNumberNormalizer.isSameNumber(CallManager.activeCallerPhone.value, cleanPhone)) {
                cachedName = CallManager.activeCallerName.value
            }
        }

        // Cached names go through the same vetting, so a generic label stored in a cache still
        // falls back to the number.
        val resolved = vettedNameFor(cachedName, cleanPhone)
        if (resolved.isNotBlank()) return resolved

        // Final fallback to clean formatted number
        return PhoneNumberNormalizer.formatDisplay(cleanPhone)
    }

    // Blank for empty names and for the generic call labels; otherwise the
    // name as CallerNameRules displays it.
    private fun vettedNameFor(candidate: String?, phone: String): String {
        // Null and whitespace-only input both become empty and give an empty result; the label
        // comparisons ignore case.
        val name = candidate?.trim().orEmpty()
        if (name.isEmpty()) return ""
        if (name.equals("Outgoing Call", ignoreCase = true) ||
            name.equals("Incoming Call", ignoreCase = true) || name.equals("Incoming Call…", ignoreCase = true)
        ) {
            return ""
        }
        return CallerNameRules.displayName(name, phone)
    }

    /**
     * The tel: URI carries the cleaned number, and marking the person important asks the system to
     * rank the notice higher.
     */
    private fun getCallerPerson(callerName: String, cleanPhone: String): Person {
        return Person.Builder()
            .setName(NotificationCopy.callerName(callerName))
            .setUri("tel:$cleanPhone")
            .setImportant(true)
            .build()
    }

    /**
     * The call type in the intent is re-derived from live call state. A ringing or
     * incoming-direction call forces INCOMING. Otherwise an outgoing flag or direction forces
     * OUTGOING, and only then is the given type used. Example: showOngoingCallNotification with
     * isOutgoing true while the active call's direction reads incoming gives INCOMING and request
     * code 2001.
     */
    private fun getReturnPendingIntent(context: Context, cleanPhone: String, displayName: String, callType: String, simSlot: Int): PendingIntent {
        val expectedType = if (callType == "INCOMING" || isIncomingCallInProgress()) {
            "INCOMING"
        } else if (CallManager.isOutgoing.value || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CallManager.activeCall?.details?.callDirection == android.telecom.Call.Details.DIRECTION_OUTGOING)) {
            "OUTGOING"
        } else {
            callType
        }

        // SINGLE_TOP with REORDER_TO_FRONT brings an existing CallActivity forward instead of
        // stacking another. The SIM slot is stored under both key spellings, so readers of either
        // key get it.
        val intent = Intent(context, CallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("caller_phone", cleanPhone)
            putExtra("caller_name", displayName)
            putExtra("call_type", expectedType)
            putExtra("sim_slot", simSlot)
            putExtra("simSlot", simSlot)
        }
        // One request code per type keeps the incoming, outgoing and other return intents as
        // separate PendingIntents. FLAG_UPDATE_CURRENT then overwrites the extras of the one with
        // the same code, so the latest notice's caller data always wins.
        val requestCode = when (expectedType) {
            "INCOMING" -> INCOMING_NOTIFICATION_ID
            "OUTGOING" -> 1002
            else -> ONGOING_NOTIFICATION_ID
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The explicit receiver class plus setPackage keep the broadcast inside this app.
     * FLAG_IMMUTABLE stops a sender from adding extras, so the receiver can only go by the action
     * string.
     */
    private fun getBroadcastPendingIntent(context: Context, actionStr: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java).apply {
            action = actionStr
            setPackage(context.packageName)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun answerPendingIntent(context: Context) =
        getBroadcastPendingIntent(context, "com.example.ACTION_ANSWER_CALL", ANSWER_REQUEST_CODE)

    private fun declinePendingIntent(context: Context) =
        getBroadcastPendingIntent(context, "com.example.ACTION_DECLINE_CALL", DECLINE_REQUEST_CODE)

    // The ringing call's labels come from the action plan; both must be present.
    private fun ringingActions(answerPending: PendingIntent, declinePending: PendingIntent): List<NotificationCompat.Action> {
        // first throws NoSuchElementException when a label is absent, so a plan without "Accept"
        // or "Decline" makes the incoming notice fail before it is posted. The returned order is
        // always answer, then decline.
        val labels = CallNotificationActionPlan.labelsFor(CallNotificationActionPlan.Kind.INCOMING_RINGING)
        val answerLabel = labels.first { it == "Accept" }
        val declineLabel = labels.first { it == "Decline" }
        return listOf(
            NotificationCompat.Action(android.R.drawable.ic_menu_call, answerLabel, answerPending),
            NotificationCompat.Action(android.R.drawable.ic_delete, declineLabel, declinePending)
        )
    }

    // A plain call notice without CallStyle, used when the system rejects the
    // CallStyle one.
    internal fun buildFallbackNotification(
        context: Context,
        channelId: String,
        fallbackTitle: String,
        fallbackText: String,
        contentIntent: PendingIntent?,
        allowFullScreenIntent: Boolean,
        isIncoming: Boolean,
        fallbackActions: List<NotificationCompat.Action>,
        accentColor: Int? = null,
        fallbackContentView: RemoteViews? = null
    ): NotificationCompat.Builder {
        // Has no CallStyle and sets no timeout. An incoming fallback gets HIGH priority and any
        // other gets MAX. The sort key begins with "!", which sorts ahead of keys starting with
        // letters or digits.
        val fallbackBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(fallbackTitle)
            .setContentText(fallbackText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(
                if (isIncoming) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_MAX
            )
            .setSortKey("!_00_ACTIVE_CALL_TOP")
            .setContentIntent(contentIntent)
        if (accentColor != null) fallbackBuilder.setColor(accentColor)
        // A full-screen intent needs all three: an incoming notice, a content intent, and the
        // caller's permission flag.
        if (isIncoming && contentIntent != null && allowFullScreenIntent) {
            fallbackBuilder.setFullScreenIntent(contentIntent, true)
        }
        if (fallbackContentView != null) {
            fallbackBuilder.setCustomContentView(fallbackContentView)
        }
        fallbackActions.forEach { fallbackBuilder.addAction(it) }
        return fallbackBuilder
    }

    // Posts the notice; if the system rejects it, posts a plain fallback
    // notice instead. Neither failure is thrown.
    private fun safelyNotify(
        nm: NotificationManager,
        id: Int,
        builder: NotificationCompat.Builder,
        context: Context,
        channelId: String,
        fallbackTitle: String,
        fallbackText: String,
        contentIntent: PendingIntent?,
        allowFullScreenIntent: Boolean = false,
        fallbackActions: List<NotificationCompat.Action> = emptyList(),
        accentColor: Int? = null,
        fallbackContentView: RemoteViews? = null
    ) {
        // Bumped before building, so any attempt to post a call notice, even a failing one, stops
        // the pending clean-up passes of an earlier ended notice.
        callNoticeGeneration.incrementAndGet()
        try {
            // An exception from build, from starting the foreground service or from notify all
            // lead to the fallback path below.
            val notif = builder.build()
            // The call notices also keep the call service in the foreground.
            if (id == ONGOING_NOTIFICATION_ID || id == INCOMING_NOTIFICATION_ID) {
                // The service is put in the foreground with the same id and notice that notify
                // posts, so the service and the visible notice stay one and the same.
                CallManager.startForegroundServiceWithNotification(id, notif)
            }
            nm.notify(id, notif)
        } catch (t: Throwable) {
            SafeLog.e("CallNotificationManager", "Primary CallStyle notification (id: $id) rejected by OS, executing safe fallback", t)
            // Only the incoming id counts as incoming, so only the ringing fallback gets HIGH
            // priority and may take the screen over.
            val isIncoming = (id == INCOMING_NOTIFICATION_ID)
            try {
                val fallbackNotif = buildFallbackNotification(
                    context, channelId,
                    fallbackTitle, fallbackText, contentIntent,
                    allowFullScreenIntent, isIncoming,
                    fallbackActions, accentColor, fallbackContentView
                ).build()
                if (id == ONGOING_NOTIFICATION_ID || id == INCOMING_NOTIFICATION_ID) {
                    CallManager.startForegroundServiceWithNotification(id, fallbackNotif)
                }
                // If the fallback also fails, the error is only logged, and no call notice may be
                // visible at all.
                nm.notify(id, fallbackNotif)
            } catch (t2: Throwable) {
                SafeLog.e("CallNotificationManager", "Failed to post fallback notification", t2)
            }
        }
    }

    /**
     * Flow: make sure the channels exist and cancel the active and ended notices. Next, resolve
     * the name and build the CallStyle and custom views, then post. Last, ask for the call screen
     * and restart the end-of-call watcher.
     */
    fun showIncomingCallNotification(context: Context, phone: String, name: String, simSlot: Int = 1) {
        initChannels(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        val incomingChannel = TronNoticeLook.channelFor(
            consoleOn,
            INCOMING_CHANNEL_ID,
            "whocaller_tron_incoming_calls_channel_v1"
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Clear the other call notices before the incoming one is posted
        try {
            // Clearing the active and ended notices first keeps the ringing notice alone at the
            // top.
            nm.cancel(ONGOING_NOTIFICATION_ID)
            nm.cancel(DISCONNECTED_NOTIFICATION_ID)
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "The previous call notice could not be cleared", e)
        }

        // Keeps only digits and '+', so "+1 (555) 010-0000" becomes "+15550100000"; the same
        // cleaned form feeds the name lookup, the Person URI and the intent extras.
        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val finalDisplayName = resolveNotificationDisplayName(context, cleanPhone, name)
        val finalDisplayTitle = NotificationCopy.callerName(finalDisplayName)

        val returnPendingIntent = getReturnPendingIntent(context, cleanPhone, finalDisplayName, "INCOMING", simSlot)
        val answerPendingIntent = answerPendingIntent(context)
        val declinePendingIntent = declinePendingIntent(context)
        val canTakeOverScreen = canTakeOverScreenWithFullScreenIntent(context)
        // Logged once per process, not on every call.
        if (screenTakeOverStateLogged.compareAndSet(false, true)) {
            SafeLog.i(
                "CallNotificationManager",
                if (canTakeOverScreen) {
                    "This phone lets an incoming call notice take the screen over"
                } else {
                    "This phone does not let an incoming call notice take the screen over; the call screen is opened by the call service instead"
                }
            )
        }

        val hasSim2 = SimManagerHelper.hasSim2(context)
        val simLabel = SimManagerHelper.getSimBadgeLabel(context, simSlot)
        // The SIM label is appended only on dual-SIM phones, giving a title of the form "<name>
        // (<label>)". The custom view and the Person still use the bare name.
        val displayTitle = if (hasSim2) "$finalDisplayTitle ($simLabel)" else finalDisplayTitle
        val look = resolveLook(consoleOn, TronNotificationTheme.Kind.INCOMING_CALL)
        val contentText = CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.INCOMING), look.mood)

        // CallStyle with the look's button colours.
        val style = NotificationCompat.CallStyle
            .forIncomingCall(
                getCallerPerson(finalDisplayTitle, cleanPhone),
                declinePendingIntent,
                answerPendingIntent
            )
            .also { callStyle ->
                look.declineButtonColor?.let { callStyle.setDeclineButtonColorHint(it) }
                look.answerButtonColor?.let { callStyle.setAnswerButtonColorHint(it) }
            }

        // The custom view's button texts are fixed here and are not taken from the action plan
        // used for the plain actions.
        val rv = RemoteViews(context.packageName, R.layout.notification_incoming_call)
        rv.setTextViewText(R.id.notif_incoming_caller_name, finalDisplayTitle)
        rv.setTextViewText(R.id.notif_incoming_status_subtitle, contentText)
        rv.setTextViewText(R.id.notif_incoming_btn_answer, "🟢 Accept")
        rv.setTextViewText(R.id.notif_incoming_btn_decline, "🔴 Decline")
        rv.setOnClickPendingIntent(R.id.notif_incoming_return_container, returnPendingIntent)
        rv.setOnClickPendingIntent(R.id.notif_incoming_btn_answer, answerPendingIntent)
        rv.setOnClickPendingIntent(R.id.notif_incoming_btn_decline, declinePendingIntent)

        look.applyTextColors(rv, R.id.notif_incoming_caller_name, R.id.notif_incoming_status_subtitle)

        // The fixed colour set here is replaced at the end whenever the look has its own accent.
        val builder = NotificationCompat.Builder(context, incomingChannel)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(displayTitle)
            .setContentText(contentText)
            .setOngoing(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSortKey("!_00_ACTIVE_CALL_TOP")
            .setColorized(true)
            .setColor(0xFF0F172A.toInt())
            .setUsesChronometer(false)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(returnPendingIntent)
            .setStyle(style)
            .setCustomContentView(rv)
            // An unanswered ringing notice expires instead of staying forever.
            .setTimeoutAfter(RINGING_NOTICE_LIFETIME_MILLIS)

        val actions = ringingActions(answerPendingIntent, declinePendingIntent)

        // Below Android S the answer and decline buttons are added as plain actions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            actions.forEach { builder.addAction(it) }
        }

        // Full-screen takeover only where the system allows it.
        if (canTakeOverScreen) {
            // When the grant is missing, the notice is posted without a full-screen intent, and
            // the log message above points to the call service opening the screen instead.
            builder.setFullScreenIntent(returnPendingIntent, true)
        }
        look.accentColor?.let { builder.setColor(it) }
        // The grant is also passed down, so the fallback notice follows the same full-screen rule
        // as the primary one.
        safelyNotify(
            nm, INCOMING_NOTIFICATION_ID, builder,
            context, incomingChannel,
            displayTitle, contentText, returnPendingIntent, canTakeOverScreen,
            actions,
            accentColor = look.accentColor, fallbackContentView = rv
        )
        // The opener runs after posting, whether or not the post succeeded, and then the watcher
        // is restarted for this call.
        askForTheCallScreen()
        watchForTheCallToEnd(context)
    }

    /**
     * Same shape as the incoming flow, but it cancels the ringing notice instead and never starts
     * a full-screen intent or opens the call screen.
     */
    fun showOutgoingCallNotification(context: Context, phone: String, name: String, simSlot: Int = 1) {
        initChannels(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        val ongoingChannel = TronNoticeLook.channelFor(
            consoleOn,
            ONGOING_CHANNEL_ID,
            "whocaller_tron_ongoing_calls_channel_v1"
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        try {
            nm.cancel(INCOMING_NOTIFICATION_ID)
            nm.cancel(DISCONNECTED_NOTIFICATION_ID)
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "The previous call notice could not be cleared", e)
        }

        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val finalDisplayName = resolveNotificationDisplayName(context, cleanPhone, name)
        val finalDisplayTitle = NotificationCopy.callerName(finalDisplayName)

        val returnPendingIntent = getReturnPendingIntent(context, cleanPhone, finalDisplayName, "OUTGOING", simSlot)
        // Request codes 1002 and 1003 are the same ones the active notice uses, so both notices
        // share, and update, the same hang-up and speaker PendingIntents.
        val hangUpPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_HANG_UP", 1002)
        val speakerPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_TOGGLE_SPEAKER", 1003)

        val hasSim2 = SimManagerHelper.hasSim2(context)
        val simLabel = SimManagerHelper.getSimBadgeLabel(context, simSlot)
        val displayTitle = if (hasSim2) "$finalDisplayTitle ($simLabel)" else finalDisplayTitle
        val look = resolveLook(consoleOn, TronNotificationTheme.Kind.OUTGOING_CALL)
        val contentText = CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.OUTGOING), look.mood)

        val style = NotificationCompat.CallStyle
            .forOngoingCall(getCallerPerson(finalDisplayTitle, cleanPhone), hangUpPendingIntent)
            .also { callStyle -> look.declineButtonColor?.let { callStyle.setDeclineButtonColorHint(it) } }

        val rv = RemoteViews(context.packageName, R.layout.notification_ongoing_call)
        rv.setTextViewText(R.id.notif_caller_name, finalDisplayTitle)
        rv.setTextViewText(R.id.notif_status_subtitle, contentText)
        rv.setOnClickPendingIntent(R.id.notif_return_container, returnPendingIntent)
        rv.setOnClickPendingIntent(R.id.notif_btn_end_call, hangUpPendingIntent)
        rv.setTextViewText(R.id.notif_btn_end_call, "🔴 Disconnect")

        look.applyTextColors(rv, R.id.notif_caller_name, R.id.notif_status_subtitle)

        val builder = NotificationCompat.Builder(context, ongoingChannel)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(displayTitle)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSortKey("!_00_ACTIVE_CALL_TOP")
            .setColorized(true)
            .setUsesChronometer(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(returnPendingIntent)
            .setStyle(style)
            .setCustomContentView(rv)

        // Unlike the ringing notice, these actions are added on every Android version alongside
        // the CallStyle.
        val actions = listOf(
            NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", hangUpPendingIntent),
            NotificationCompat.Action(android.R.drawable.ic_btn_speak_now, "Speaker", speakerPendingIntent),
            NotificationCompat.Action(android.R.drawable.ic_menu_call, "Return", returnPendingIntent)
        )
        actions.forEach { builder.addAction(it) }

        look.accentColor?.let { builder.setColor(it) }
        safelyNotify(
            nm, ONGOING_NOTIFICATION_ID, builder,
            context, ongoingChannel,
            displayTitle, contentText, returnPendingIntent,
            accentColor = look.accentColor, fallbackActions = actions,
            fallbackContentView = rv
        )
        watchForTheCallToEnd(context)
    }

    /**
     * Picks the notice from the call's state. Unanswered calls get the outgoing notice when no
     * incoming call is ringing and an outgoing flag is set, and the incoming notice otherwise.
     * Answered calls that are held get the hold notice, and everything else gets the active notice
     * with a running timer. Example: isConnected false, isOutgoing true, nothing ringing →
     * outgoing notice.
     */
    fun showOngoingCallNotification(context: Context, phone: String, name: String, isOutgoing: Boolean, simSlot: Int = 1, callStartTime: Long = 0L, isMuted: Boolean = false, isSpeaker: Boolean = false, isHeld: Boolean = false) {
        // A call that has not been answered yet gets the outgoing or the
        // incoming notice instead.
        val isConnected = theCallHasBeenAnswered()
        // The start time comes from CallTimerPolicy using both CallManager's stored start and the
        // caller's value. The same result drives the hold notice and the chronometer below.
        val effectiveStartTime = CallTimerPolicy.startMillis(
            isConnected,
            CallManager.callStartTime.value,
            callStartTime
        )
        if (!isConnected) {
            // A ringing or incoming-direction call takes priority over any outgoing flag.
            if (!isIncomingCallInProgress() && (CallManager.isOutgoing.value || isOutgoing)) {
                showOutgoingCallNotification(context, phone, name, simSlot)
            } else {
                showIncomingCallNotification(context, phone, name, simSlot)
            }
            return
        }

        // isHeld is only looked at once the call has been answered, and the hold notice gets the
        // computed start time so its timer keeps counting from the same moment.
        if (isHeld) {
            showHoldCallNotification(context, phone, name, simSlot, effectiveStartTime)
            return
        }

        initChannels(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        val ongoingChannel = TronNoticeLook.channelFor(
            consoleOn,
            ONGOING_CHANNEL_ID,
            "whocaller_tron_ongoing_calls_channel_v1"
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        try {
            nm.cancel(INCOMING_NOTIFICATION_ID)
            nm.cancel(DISCONNECTED_NOTIFICATION_ID)
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "The previous call notice could not be cleared", e)
        }

        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val finalDisplayName = resolveNotificationDisplayName(context, cleanPhone, name)
        val finalDisplayTitle = NotificationCopy.callerName(finalDisplayName)

        val returnPendingIntent = getReturnPendingIntent(context, cleanPhone, finalDisplayName, if (isOutgoing) "OUTGOING" else "INCOMING", simSlot)
        val hangUpPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_HANG_UP", 1002)
        val speakerPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_TOGGLE_SPEAKER", 1003)
        val mutePendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_TOGGLE_MUTE", 1004)
        val holdPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_HOLD_CALL", 1005)

        val hasSim2 = SimManagerHelper.hasSim2(context)
        val simLabel = SimManagerHelper.getSimBadgeLabel(context, simSlot)
        val displayTitle = if (hasSim2) "$finalDisplayTitle ($simLabel)" else finalDisplayTitle
        val look = resolveLook(consoleOn, TronNotificationTheme.Kind.OUTGOING_CALL)
        val contentText = CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.ACTIVE), look.mood)

        val style = NotificationCompat.CallStyle
            .forOngoingCall(getCallerPerson(finalDisplayTitle, cleanPhone), hangUpPendingIntent)
            .also { callStyle -> look.declineButtonColor?.let { callStyle.setDeclineButtonColorHint(it) } }

        // Collapsed view
        val rv = RemoteViews(context.packageName, R.layout.notification_ongoing_call)
        rv.setTextViewText(R.id.notif_caller_name, finalDisplayTitle)
        rv.setTextViewText(R.id.notif_status_subtitle, contentText)
        rv.setOnClickPendingIntent(R.id.notif_return_container, returnPendingIntent)
        rv.setOnClickPendingIntent(R.id.notif_btn_end_call, hangUpPendingIntent)
        rv.setTextViewText(R.id.notif_btn_end_call, "🔴 Disconnect")

        look.applyTextColors(rv, R.id.notif_caller_name, R.id.notif_status_subtitle)

        // Expanded view with speaker and mute buttons
        val expandedRv = RemoteViews(context.packageName, R.layout.notification_ongoing_call_expanded)
        expandedRv.setTextViewText(R.id.notif_expanded_caller_name, finalDisplayTitle)
        // The expanded subtitle is the same status line as the collapsed one, with a green-dot
        // prefix.
        expandedRv.setTextViewText(R.id.notif_expanded_status_subtitle, "🟢 ${CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.ACTIVE), look.mood)}")
        expandedRv.setOnClickPendingIntent(R.id.notif_expanded_header, returnPendingIntent)
        expandedRv.setOnClickPendingIntent(R.id.notif_expanded_btn_end_call, hangUpPendingIntent)
        expandedRv.setTextViewText(R.id.notif_expanded_btn_end_call, "🔴 Disconnect")
        expandedRv.setOnClickPendingIntent(R.id.notif_expanded_btn_speaker, speakerPendingIntent)
        expandedRv.setOnClickPendingIntent(R.id.notif_expanded_btn_mute, mutePendingIntent)

        // These labels only reflect the mute and speaker states passed in; a change shows only
        // after this function is called again.
        val speakerLabel = if (isSpeaker) "🔊 Spk ON" else "🔈 Speaker"
        val muteLabel = if (isMuted) "🔇 Muted" else "🎙️ Mute"
        expandedRv.setTextViewText(R.id.notif_expanded_btn_speaker, speakerLabel)
        expandedRv.setTextViewText(R.id.notif_expanded_btn_mute, muteLabel)

        look.applyTextColors(expandedRv, R.id.notif_expanded_caller_name, R.id.notif_expanded_status_subtitle)

        val builder = NotificationCompat.Builder(context, ongoingChannel)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(displayTitle)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSortKey("!_00_ACTIVE_CALL_TOP")
            .setColorized(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(returnPendingIntent)
            .setStyle(style)
            .setCustomContentView(rv)
            .setCustomBigContentView(expandedRv)

        // Actions in the order the action plan gives; labels without an icon
        // or an intent are skipped.
        val labelToIcon = mapOf(
            "Disconnect" to android.R.drawable.ic_menu_close_clear_cancel,
            "Mute" to android.R.drawable.ic_lock_silent_mode,
            "Unmute" to android.R.drawable.ic_lock_silent_mode,
            "Hold" to android.R.drawable.ic_media_pause
        )
        // Example: if the plan returned "Mute", "Disconnect" and a label missing from these maps,
        // that last label would be dropped and the actions would be Mute, then Disconnect.
        val labelToIntent = mapOf(
            "Disconnect" to hangUpPendingIntent,
            "Mute" to mutePendingIntent,
            "Unmute" to mutePendingIntent,
            "Hold" to holdPendingIntent
        )
        // The plan receives isMuted, so it can offer "Unmute" in place of "Mute"; both map to the
        // same toggle intent.
        val actions = CallNotificationActionPlan.labelsFor(CallNotificationActionPlan.Kind.ONGOING, isMuted)
            .mapNotNull { label ->
                val intent = labelToIntent[label] ?: return@mapNotNull null
                val icon = labelToIcon[label] ?: return@mapNotNull null
                NotificationCompat.Action(icon, label, intent)
            }
        actions.forEach { builder.addAction(it) }

        // With the chronometer on, the system counts up from effectiveStartTime given as the
        // notice time; otherwise no time is shown.
        if (CallTimerPolicy.showsElapsedTimer(isConnected, effectiveStartTime)) {
            builder.setUsesChronometer(true)
            builder.setWhen(effectiveStartTime)
            builder.setShowWhen(true)
        } else {
            builder.setUsesChronometer(false)
            builder.setShowWhen(false)
        }

        look.accentColor?.let { builder.setColor(it) }
        safelyNotify(
            nm, ONGOING_NOTIFICATION_ID, builder,
            context, ongoingChannel,
            displayTitle, contentText, returnPendingIntent,
            accentColor = look.accentColor,
            fallbackActions = actions,
            fallbackContentView = rv
        )
        watchForTheCallToEnd(context)
    }

    /**
     * Posts under the same id as the active notice, so holding or resuming simply replaces it. The
     * return intent is always built as INCOMING.
     */
    fun showHoldCallNotification(context: Context, phone: String, name: String, simSlot: Int = 1, callStartTime: Long = 0L) {
        initChannels(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        val ongoingChannel = TronNoticeLook.channelFor(
            consoleOn,
            ONGOING_CHANNEL_ID,
            "whocaller_tron_ongoing_calls_channel_v1"
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        try {
            nm.cancel(INCOMING_NOTIFICATION_ID)
            nm.cancel(DISCONNECTED_NOTIFICATION_ID)
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "The previous call notice could not be cleared", e)
        }

        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val finalDisplayName = resolveNotificationDisplayName(context, cleanPhone, name)
        val finalDisplayTitle = NotificationCopy.callerName(finalDisplayName)

        val returnPendingIntent = getReturnPendingIntent(context, cleanPhone, finalDisplayName, "INCOMING", simSlot)
        val hangUpPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_HANG_UP", 1002)
        // Request code 1006 keeps the resume broadcast apart from the hang-up one at 1002.
        val unholdPendingIntent = getBroadcastPendingIntent(context, "com.example.ACTION_UNHOLD_CALL", 1006)

        val hasSim2 = SimManagerHelper.hasSim2(context)
        val simLabel = SimManagerHelper.getSimBadgeLabel(context, simSlot)
        val displayTitle = if (hasSim2) "$finalDisplayTitle ($simLabel)" else finalDisplayTitle
        val look = resolveLook(consoleOn, TronNotificationTheme.Kind.OUTGOING_CALL)
        val contentText = CallNotificationStylePolicy.statusLine("⏸️ ${NotificationCopy.callStatusLine(NotificationCopy.CallEvent.ON_HOLD)}", look.mood)

        val style = NotificationCompat.CallStyle
            .forOngoingCall(getCallerPerson(finalDisplayTitle, cleanPhone), hangUpPendingIntent)
            .also { callStyle -> look.declineButtonColor?.let { callStyle.setDeclineButtonColorHint(it) } }

        val rv = RemoteViews(context.packageName, R.layout.notification_ongoing_call)
        rv.setTextViewText(R.id.notif_caller_name, finalDisplayTitle)
        rv.setTextViewText(R.id.notif_status_subtitle, contentText)
        rv.setOnClickPendingIntent(R.id.notif_return_container, returnPendingIntent)
        rv.setOnClickPendingIntent(R.id.notif_btn_end_call, hangUpPendingIntent)
        rv.setTextViewText(R.id.notif_btn_end_call, "🔴 Disconnect")

        look.applyTextColors(rv, R.id.notif_caller_name, R.id.notif_status_subtitle)

        val builder = NotificationCompat.Builder(context, ongoingChannel)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(displayTitle)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSortKey("!_00_ACTIVE_CALL_TOP")
            .setColorized(true)
            .setColor(0xFFF59E0B.toInt())
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(returnPendingIntent)
            .setStyle(style)
            .setCustomContentView(rv)

        val actions = listOf(
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Resume", unholdPendingIntent),
            NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", hangUpPendingIntent),
            NotificationCompat.Action(android.R.drawable.ic_menu_call, "Return", returnPendingIntent)
        )
        actions.forEach { builder.addAction(it) }

        // A held call keeps its elapsed-time counter.
        if (CallTimerPolicy.showsElapsedTimer(theCallHasBeenAnswered(), callStartTime)) {
            builder.setUsesChronometer(true)
            builder.setWhen(callStartTime)
            builder.setShowWhen(true)
        } else {
            builder.setUsesChronometer(false)
            builder.setShowWhen(false)
        }

        look.accentColor?.let { builder.setColor(it) }
        safelyNotify(
            nm, ONGOING_NOTIFICATION_ID, builder,
            context, ongoingChannel,
            displayTitle, contentText, returnPendingIntent,
            accentColor = look.accentColor, fallbackActions = actions,
            fallbackContentView = rv
        )
        watchForTheCallToEnd(context)
    }

    /**
     * Closes the call notices and takes the service out of the foreground, then stops the watcher
     * so it will not run its own close later. It then posts a short-lived ended notice and arms
     * the clean-up timers.
     */
    fun showCallDisconnectedNotification(context: Context, phone: String, name: String, durationMs: Long = 0L) {
        initChannels(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        val ongoingChannel = TronNoticeLook.channelFor(
            consoleOn,
            ONGOING_CHANNEL_ID,
            "whocaller_tron_ongoing_calls_channel_v1"
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        closeTheCallNotices(context)
        stopWatchingForTheCallToEnd()

        val cleanPhone = phone.replace("[^\\d+]".toRegex(), "")
        val finalDisplayName = resolveNotificationDisplayName(context, cleanPhone, name)
        val finalDisplayTitle = NotificationCopy.callerName(finalDisplayName)

        var durationStr = ""
        // Worked example: 3,725,000 ms gives 3725 s, so sec 5, min 2 and hr 1, shown as "1:02:05";
        // 65,000 ms gives "01:05". Zero or negative durations leave the text without a duration.
        if (durationMs > 0) {
            val totalSec = durationMs / 1000
            val sec = totalSec % 60
            val min = (totalSec / 60) % 60
            val hr = totalSec / 3600
            durationStr = if (hr > 0) {
                String.format("%d:%02d:%02d", hr, min, sec)
            } else {
                String.format("%02d:%02d", min, sec)
            }
        }
        val look = resolveLook(consoleOn, TronNotificationTheme.Kind.MISSED_CALL)
        val contentText = if (durationStr.isNotBlank()) {
            "🔴 ${CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.ENDED) + " • $durationStr", look.mood)}"
        } else {
            "🔴 ${CallNotificationStylePolicy.statusLine(NotificationCopy.callStatusLine(NotificationCopy.CallEvent.ENDED), look.mood)}"
        }

        // Posted on the ongoing channel, but not ongoing and auto-cancelling, so the user can
        // swipe it away or tap to dismiss it.
        val builder = NotificationCompat.Builder(context, ongoingChannel)
            .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
            .setContentTitle(finalDisplayTitle)
            .setContentText(contentText)
            .setOngoing(false)
            .setAutoCancel(true)
            // The system clears the notice itself after its lifetime.
            .setTimeoutAfter(ENDED_NOTICE_LIFETIME_MILLIS)
            .setWhen(System.currentTimeMillis())
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColorized(true)
            .setColor(0xFFEF4444.toInt())
        look.accentColor?.let { builder.setColor(it) }

        // Only the timer of the latest notice may clear it.
        val generation = endedNoticeGeneration.incrementAndGet()
        try {
            nm.notify(DISCONNECTED_NOTIFICATION_ID, builder.build())
        } catch (t: Throwable) {
            SafeLog.e("CallNotificationManager", "The notice that the call has ended could not be shown", t)
        }

        // The previous timer is cancelled first, so at most the latest timer is left running, and
        // the generation check covers a timer that was already past its delay.
        endedNoticeTimer.getAndSet(null)?.cancel()
        endedNoticeTimer.set(clearingScope.launch {
            delay(ENDED_NOTICE_LIFETIME_MILLIS)
            if (endedNoticeGeneration.get() == generation) {
                try {
                    nm.cancel(DISCONNECTED_NOTIFICATION_ID)
                } catch (e: Exception) {
                    SafeLog.e("CallNotificationManager", "The notice that the call has ended could not be dismissed", e)
                }
            }
        })

        // Clears the call notices a few more times; stops as soon as a new
        // call notice has been posted.
        val callGeneration = callNoticeGeneration.get()
        clearingScope.launch {
            repeat(CALL_WIDGET_CLEANUP_PASSES) {
                delay(CALL_WIDGET_CLEANUP_MILLIS)
                if (callNoticeGeneration.get() != callGeneration) return@launch
                // The service is looked up again on each pass; if it is missing, the remaining
                // passes are dropped.
                val notices = context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    ?: return@launch
                CallNotificationPolicy.noticesToClearWhenTheCallEnds(
                    ongoingNotificationId = ONGOING_NOTIFICATION_ID,
                    incomingNotificationId = INCOMING_NOTIFICATION_ID
                ).forEach { id ->
                    try {
                        notices.cancel(id)
                    } catch (e: Exception) {
                        SafeLog.e("CallNotificationManager", "A call notice could not be cleared", e)
                    }
                }
            }
        }
    }

    /**
     * Stops the poll before clearing, so the watcher cannot close the notices again after this
     * returns.
     */
    fun cancelCallNotification(context: Context) {
        stopWatchingForTheCallToEnd()
        closeTheCallNotices(context)
    }

    // Stops the call service's foreground state, then clears the call notices.
    // Does not stop the watcher, which calls this itself.
    private fun closeTheCallNotices(context: Context) {
        // Without the notification service this returns before stopping the foreground state as
        // well.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        try {
            // A notice that belongs to a running foreground service cannot be cancelled by the
            // app, so the service leaves the foreground first. A failure here is logged and the
            // cancels still run.
            CallManager.stopForegroundService()
        } catch (e: Exception) {
            SafeLog.e("CallNotificationManager", "The call service could not be stood down", e)
        }
        CallNotificationPolicy.noticesToClearWhenTheCallEnds(
            ongoingNotificationId = ONGOING_NOTIFICATION_ID,
            incomingNotificationId = INCOMING_NOTIFICATION_ID,
        ).forEach { id ->
            try {
                nm.cancel(id)
            } catch (e: Exception) {
                SafeLog.e("CallNotificationManager", "A call notice could not be cleared", e)
            }
        }
    }

    /**
     * Holds the single running poll job; starting a new one always cancels this one first.
     */
    private val callEndedWatcher = AtomicReference<Job?>(null)

    // Polls the call state and clears the call notices once the call has
    // read as ended enough times in a row.
    @Synchronized
    private fun watchForTheCallToEnd(context: Context) {
        // Every show call restarts the watcher, so the grace delay and the count of ended readings
        // begin afresh with each new notice.
        stopWatchingForTheCallToEnd()
        // The application context is held instead, so the long-running coroutine does not keep an
        // Activity alive.
        val appContext = context.applicationContext
        // Runs on the main dispatcher; delay suspends rather than blocking the thread. Cancelling
        // the job ends it at its next delay.
        callEndedWatcher.set(scope.launch {
            delay(WATCH_GRACE_MILLIS)
            var deadReadings = 0
            while (isActive) {
                delay(WATCH_INTERVAL_MILLIS)
                // Two ended readings in a row are required, so one brief ended reading between
                // state changes does not clear a live call's notice.
                deadReadings = if (hasTheCallEnded()) deadReadings + 1 else 0
                if (deadReadings >= WATCH_READINGS_BEFORE_CLOSING) {
                    // Only clears the call notices; it does not post the ended notice or stop the
                    // watcher, and it returns to end its own job.
                    closeTheCallNotices(appContext)
                    return@launch
                }
            }
        })
    }

    /**
     * Shares the object's monitor with watchForTheCallToEnd, so a stop cannot interleave between
     * that method's own stop and its set.
     */
    @Synchronized
    private fun stopWatchingForTheCallToEnd() {
        callEndedWatcher.getAndSet(null)?.cancel()
    }

    // Reads CallManager's flags and the states of the active and listed calls.
    private fun hasTheCallEnded(): Boolean =
        CallNotificationCallState.hasTheCallEnded(
            isCallActive = CallManager.isCallActive.value,
            isCallConnected = CallManager.isCallConnected.value,
            activeCallerPhone = CallManager.activeCallerPhone.value,
            telecomStates = buildList {
                // Both the active call's state and every listed call's state are gathered; an
                // absent active call just adds nothing.
                CallManager.activeCall?.let { add(it.state) }
                CallManager.callsList.value.forEach { add(it.state) }
            },
        )

    /**
     * Any one sign counts as answered: the connected flag, a positive start time, or an active
     * call in STATE_ACTIVE.
     */
    private fun theCallHasBeenAnswered(): Boolean {
        if (CallManager.isCallConnected.value) return true
        if (CallManager.callStartTime.value > 0L) return true
        return CallManager.activeCall?.state == android.telecom.Call.STATE_ACTIVE
    }

    /**
     * No active call means false. A ringing state always counts, while the incoming-direction
     * check applies only from Android Q, so on older releases only ringing counts.
     */
    private fun isIncomingCallInProgress(): Boolean {
        val activeCall = CallManager.activeCall ?: return false
        if (activeCall.state == android.telecom.Call.STATE_RINGING) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val details = activeCall.details
            return details != null && details.callDirection == android.telecom.Call.Details.DIRECTION_INCOMING
        }
        return false
    }

    // The notice look for the given kind, or the plain look when there is no paint.
    private fun resolveLook(console: Boolean, kind: TronNotificationTheme.Kind): CallNoticeLook {
        // Palette colours are turned into ARGB ints for the views and the CallStyle buttons;
        // without a palette for this kind, the plain look is used.
        val palette = TronNoticeLook.paintFor(console, kind) ?: return CallNoticeLook.plain()
        return CallNoticeLook.resolve(
            isConsoleMode = console,
            consoleAccent = palette.background.toArgb(),
            consoleCallerName = palette.title.toArgb(),
            consoleStatus = palette.body.toArgb(),
            consoleRed = TronRed.toArgb(),
            consoleBlue = TronBlue.toArgb(),
        )
    }
}
