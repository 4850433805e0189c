/*
 * Builds and posts the app's notifications and keeps its Android notification channels in place,
 * as an ordinary set and a console-look set. Each public show method first calls
 * createNotificationChannel. That call also starts a single background run which reads the saved
 * console look, makes the console channels when the look is on, and remembers the result. The show
 * methods then use the remembered look to pick a channel id and an accent colour. Short-lived
 * cards get an id derived from a base and a key, and a coroutine timer held in pendingAutoClears
 * takes each card down after its lifetime unless the card under that id now belongs to another
 * channel.
 */
package com.example.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.ui.components.PopupImportance
import com.example.ui.components.PopupPolicy

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Whitespace at either end is trimmed before the length is compared, so padding never earns an
// expanded card.
/**
 * Whether a sent message's outcome is worth an EXPANDED card rather than a line:
 * true when the trimmed text is longer than [CONFIRMATION_EXPANDED_LENGTH].
 */
const val CONFIRMATION_EXPANDED_LENGTH = 120

fun confirmationNeedsTheExpandedCard(message: String): Boolean =
    message.trim().length > CONFIRMATION_EXPANDED_LENGTH

/**
 * Makes every notification WhoCaller puts up on the phone.
 *
 * It also prepares the console look in the background.
 */
object NotificationHelper {
    
    /**
     * Channel ids carry a suffix because a phone keeps a channel under its id until the app
     * deletes it; the ids from earlier suffixes are deleted by name in createNotificationChannel.
     */
    private const val CHANNEL_ID = "whocaller_ratings_channel_v3"
    private const val CHANNEL_NAME = "WhoCaller Ratings & Reviews"
    private const val CHANNEL_DESC = "Notifications for new caller ratings, reviews, and community reputation updates"
    /**
     * Set only after a full pass of channel creation returns without throwing, so an exception
     * partway leaves it false and the next call tries again.
     */
    private val channelsReady = AtomicBoolean(false)
    private val consoleChannelsReady = AtomicBoolean(false)

    private const val MISSED_CALL_CHANNEL_ID = "whocaller_missed_calls_v3"
    private const val MISSED_CALL_CHANNEL_NAME = "Missed Calls"
    private const val MISSED_CALL_CHANNEL_DESC = "WhoCaller Missed Call Alerts"

    private const val FIXED_DIALER_CHANNEL_ID = "whocaller_fixed_dialer_channel_v3"
    private const val FIXED_DIALER_CHANNEL_NAME = "WhoCaller Quick Dialer Bar"
    private const val FIXED_DIALER_CHANNEL_DESC = "Fixed notification bar tab for quick access to keypad, calls, contacts, and search"
    /**
     * One fixed id for the quick dialer bar, so posting it again replaces the card already on the
     * shade instead of adding a second one.
     */
    private const val FIXED_NOTIFICATION_ID = 9999

    const val CONFIRMATION_CHANNEL_ID = "whocaller_confirmations_v1"
    private const val CONFIRMATION_CHANNEL_NAME = "WhoCaller Confirmations"
    private const val CONFIRMATION_CHANNEL_DESC = "Short confirmations that tell you what just happened, then get out of the way"

    const val SOS_EMERGENCY_CHANNEL_ID = "whocaller_family_sos_channel_v3"
    private const val SOS_EMERGENCY_CHANNEL_NAME = "WhoCaller Family Shield SOS & Emergency Alerts"
    private const val SOS_EMERGENCY_CHANNEL_DESC = "Critical real-time emergency and distress signal alerts from paired family members"

    private const val ID_SPAN = 65535

    // Timers that take a card off the shade, by notification id.
    private val pendingAutoClears = ConcurrentHashMap<Int, Job>()
    /**
     * SupervisorJob keeps one failing child from cancelling the other timers or runs in the same
     * scope; both scopes live as long as the process and are never cancelled here.
     */
    private val clearingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val consoleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Only one preparation of the console look runs at a time; a forced refresh asked for
    // meanwhile runs once the current one is done.
    private val consoleLookBeingPrepared = AtomicBoolean(false)
    /**
     * Several forced refreshes asked for during one run collapse into a single rerun, because this
     * is a flag and not a counter.
     */
    private val consoleLookAgain = AtomicBoolean(false)

    /**
     * Makes WhoCaller's notification channels, retiring the ones older installs left behind.
     *
     * The console look is prepared in the background first.
     *
     * With [forceRefresh] the channels are checked again even if they were already made.
     */
    fun createNotificationChannel(context: Context, forceRefresh: Boolean = false) {
        // Below Android 8 there are no channels, so the method returns before it prepares the
        // console look too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Called before the ready check, so even a call made after the channels exist asks for the
        // console look; the guard in prepareConsoleLookInBackground keeps that to one run at a
        // time.
        prepareConsoleLookInBackground(context, forceRefresh)

        if (!forceRefresh && channelsReady.get()) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Retire every channel from older installs.
        try {
            // All the deletions share one try, so a failure skips the ones after it; the failure
            // is only logged and channel creation goes on.
            notificationManager.deleteNotificationChannel("whocaller_ratings_channel")
            notificationManager.deleteNotificationChannel("whocaller_ratings_channel_v2")
            notificationManager.deleteNotificationChannel("whocaller_family_sos_channel")
            notificationManager.deleteNotificationChannel("whocaller_family_sos_channel_v2")
            notificationManager.deleteNotificationChannel("whocaller_fixed_dialer_channel_v2")
            notificationManager.deleteNotificationChannel("missed_call_channel")
            notificationManager.deleteNotificationChannel("whocaller_missed_calls_v2")
        } catch (e: Exception) {
            SafeLog.e("NotificationHelper", "A retired notification channel could not be cleared", e)
        }

        // The channels already on the phone, so each one is only made or remade when needed.
        val existingChannels = notificationManager.notificationChannels
        // The tone is read once and shared by every channel here that plays the notification tone.
        val notificationSound = notificationSound(context)
        val notificationAudioAttributes = notificationAudioAttributes()

        // forceRefresh is passed on as toneChanged, so a sounding channel is only considered for
        // remaking on a forced refresh.
        fun ensureChannel(channel: NotificationChannel, carriesSound: Boolean) {
            putChannelOnPhone(notificationManager, existingChannels, channel, carriesSound, forceRefresh)
        }

        // 1. Ratings & Reviews Channel (High priority with lights and sound)
        val channel = NotificationChannel(
            toneChannelId(context, CHANNEL_ID),
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC
            enableLights(true)
            enableVibration(true)
            setSound(notificationSound, notificationAudioAttributes)
        }
        ensureChannel(channel, carriesSound = true)

        // 2. Missed Calls Channel (High priority with notification sound)
        val missedCallChannel = NotificationChannel(
            toneChannelId(context, MISSED_CALL_CHANNEL_ID),
            MISSED_CALL_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = MISSED_CALL_CHANNEL_DESC
            enableVibration(true)
            setSound(notificationSound, notificationAudioAttributes)
        }
        ensureChannel(missedCallChannel, carriesSound = true)

        // 3. Fixed/Persistent Quick Dialer Bar Channel (Low priority, silent, permanent bar)
        val fixedDialerChannel = NotificationChannel(
            FIXED_DIALER_CHANNEL_ID,
            FIXED_DIALER_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = FIXED_DIALER_CHANNEL_DESC
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        ensureChannel(fixedDialerChannel, carriesSound = false)

        // 4. Transient Confirmation Channel ("Contact saved", "Rating submitted").
        // IMPORTANCE_LOW: the line is visible but makes no sound and never pops up over whatever
        // the person was doing.
        val confirmationChannel = NotificationChannel(
            CONFIRMATION_CHANNEL_ID,
            CONFIRMATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = CONFIRMATION_CHANNEL_DESC
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        ensureChannel(confirmationChannel, carriesSound = false)

        // 5. Family Shield SOS & Emergency Alerts Channel (alarm tone with a strong vibration pattern)
        // Falls back from the alarm tone to the ringtone, then to the system alarm alert.
        var sosRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
        // getActualDefaultRingtoneUri gives null when the phone has no alarm tone set, which
        // starts the chain of fallbacks.
        if (sosRingtoneUri == null) {
            sosRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: Settings.System.DEFAULT_ALARM_ALERT_URI
        }

        // USAGE_ALARM makes the SOS tone play as an alarm rather than as an ordinary notification.
        val sosAudioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

        val sosChannel = NotificationChannel(
            SOS_EMERGENCY_CHANNEL_ID,
            SOS_EMERGENCY_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = SOS_EMERGENCY_CHANNEL_DESC
            enableLights(true)
            enableVibration(true)
            // In the Android format the values alternate between wait and buzz, starting with a
            // wait: no wait, then three one-second buzzes with half-second gaps.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            setSound(sosRingtoneUri, sosAudioAttributes)
            setShowBadge(true)
        }
        ensureChannel(sosChannel, carriesSound = false)
        // Reached only if every ensureChannel call above returned, so later calls without
        // forceRefresh skip straight past the channel work.
        channelsReady.set(true)
    }

    private fun prepareConsoleLookInBackground(context: Context, forceRefresh: Boolean) {
        // Only the caller that flips the flag from false to true starts a run; any other caller
        // just returns, after asking for a rerun if it was forced.
        if (!consoleLookBeingPrepared.compareAndSet(false, true)) {
            if (forceRefresh) {
                consoleLookAgain.set(true)
            }
            return
        }
        // The run goes on the IO scope because reading the saved look and making channels can
        // touch storage.
        consoleScope.launch {
            try {
                prepareConsoleLook(context, forceRefresh)
            } finally {
                // The busy flag is cleared before the rerun check, so the recursive call below can
                // win the compareAndSet. Example: run A is busy, a forced call sets
                // consoleLookAgain, A finishes, the flag is taken back, and run B starts with
                // forceRefresh true.
                consoleLookBeingPrepared.set(false)
                if (consoleLookAgain.compareAndSet(true, false)) {
                    prepareConsoleLookInBackground(context, true)
                }
            }
        }
    }

    /**
     * Reads the saved look, makes the console channels when it is on and remembers it.
     * Returns null when the look could not be read.
     */
    private fun prepareConsoleLook(context: Context, forceRefresh: Boolean): Boolean? {
        // When the look cannot be read, nothing is made and nothing is remembered, so
        // knownConsoleOn stays as it was.
        val consoleOn = readConsoleLook(context) ?: return null
        // With the look off, no console channels are made, but false is still remembered so
        // callers stop asking.
        if (consoleOn) {
            makeConsoleChannels(context, true, forceRefresh)
        }
        TronNotificationChannels.rememberConsoleLook(consoleOn)
        return consoleOn
    }

    private fun readConsoleLook(context: Context): Boolean? {
        // repeat is inline, so the return inside the loop leaves readConsoleLook with the first
        // read that succeeds. Example: if the first attempt throws and the second returns true,
        // the result is true; if both throw, the result is null after two warnings.
        repeat(CONSOLE_LOOK_READ_ATTEMPTS) {
            try {
                return TronNotificationChannels.readSavedConsoleLook(context)
            } catch (e: Exception) {
                SafeLog.w("NotificationHelper", "The saved appearance could not be read, so the ordinary look is used", e)
            }
        }
        return null
    }

    /**
     * Takes the low 32 bits of nanoTime, XORs in the seed and clears the sign bit, so the code is
     * never negative; it differs between calls, so each post gets its own PendingIntent slot.
     */
    private fun newRequestCode(seed: Int): Int = (System.nanoTime().toInt() xor seed) and 0x7fffffff

    /**
     * Gives every confirmation its own id, so two things happening in the same moment never
     * knock each other off the shade.
     */
    private fun notificationIdFor(base: Int, key: String): Int =
        ConfirmationCardNumbers.numberFor(base, key, ID_SPAN)

    /**
     * Takes a card off the shade once its moment is over - but only if it is still
     * the one we put up.
     */
    private fun scheduleAutoClear(
        context: Context,
        notificationId: Int,
        expectedChannelId: String,
        lifetimeMillis: Long = CONFIRMATION_LIFETIME_MILLIS
    ) {
        // The delayed task keeps only the application context, never the context passed in.
        val appContext = context.applicationContext
        // A card posted again under the same id restarts its countdown. Example: with a 2000 ms
        // lifetime, posts at 0 ms and 1500 ms clear the card at 3500 ms, not at 2000 ms.
        pendingAutoClears.remove(notificationId)?.cancel()
        val timer = clearingScope.launch {
            delay(lifetimeMillis)
            // The entry is removed before the check, so the map only holds timers still waiting.
            pendingAutoClears.remove(notificationId)
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return@launch
            try {
                // The channel check keeps the timer from taking down a different card that was
                // later posted under the same id on another channel.
                if (isTheCardWePutUp(manager, notificationId, expectedChannelId)) {
                    manager.cancel(notificationId)
                }
            } catch (e: Exception) {
                SafeLog.w("NotificationHelper", "A card could not be taken off the shade", e)
            }
        }
        pendingAutoClears[notificationId] = timer
    }

    // A card with this id on another channel is not ours to take down.
    private fun isTheCardWePutUp(manager: NotificationManager, notificationId: Int, expectedChannelId: String): Boolean {
        return try {
            // When no active card has this id, true is returned; cancelling an id that is not on
            // the shade changes nothing.
            val card = manager.activeNotifications?.firstOrNull { it.id == notificationId } ?: return true
            // Before Android 8 cards have no channel to compare, so any card with the id counts as
            // ours.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            card.notification.channelId == expectedChannelId
        } catch (e: Exception) {
            // If the shade cannot be read, the card is treated as ours and cleared.
            true
        }
    }
    
    /**
     * Shows a short, silent notification confirming something that just happened, such as a
     * contact being saved or a rating going in.
     *
     * A card with a lifetime takes itself off the shade once that lifetime is over.
     */
    fun showConfirmationNotification(context: Context, message: String, title: String, key: String, importance: PopupImportance = PopupPolicy.DEFAULT_IMPORTANCE) {
        val trimmedMessage = message.trim()
        // A blank or whitespace-only message posts nothing and schedules nothing.
        if (trimmedMessage.isEmpty()) return
        // Called on every post; once channelsReady is set, it only starts the guarded console-look
        // run and returns.
        createNotificationChannel(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)
        // The remembered look decides between the ordinary confirmation channel and the console
        // one that makeConsoleChannels creates.
        val channelId = TronNoticeLook.channelFor(consoleOn, CONFIRMATION_CHANNEL_ID, "whocaller_tron_confirmations_channel_v1")
        val paint = TronNoticeLook.paintFor(consoleOn, TronNotificationTheme.Kind.NORMAL)
        
        // The same key always yields the same id, so repeating a confirmation for one key replaces
        // its card instead of stacking a second.
        val notificationId = notificationIdFor(CONFIRMATION_ID_BASE, key)
        
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_MAIN_CALLS"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "CALLS")
        }
        // Tapping should open the app; the detail is already shown.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, immutableFlags())
        
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(trimmedMessage)
            // Kept quiet and out of the pop-up lane.
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            // Notifying the same id again does not alert again.
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            // No timestamp on the card.
            .setShowWhen(false)
            .setContentIntent(pendingIntent)

        // A long detail gets the expanded card so it can be read in full.
        if (confirmationNeedsTheExpandedCard(trimmedMessage)) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(trimmedMessage))
        }

        // A card with a lifetime cancels itself; one without stays until dismissed.
        val lifetimeMillis = importance.lifetimeMillis
        // lifetimeMillis is null for an importance that has no lifetime, and such a card stays
        // until it is dismissed.
        if (lifetimeMillis != null) {
            builder.setAutoCancel(true)
            // Auto-cancel removes the card when it is tapped; setTimeoutAfter asks the system to
            // remove it after the lifetime, and the timer scheduled at the end of this method also
            // clears it.
            builder.setTimeoutAfter(lifetimeMillis)
        } else {
            builder.setAutoCancel(false)
        }

        if (paint != null) {
            // The accent colour is only applied when the chosen look supplies a paint.
            builder.setColor(paint.accent.toArgb())
        }
        
        val notification = builder.build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(notificationId, notification)

        if (lifetimeMillis != null) {
            // The channel actually used is passed on, so the timer compares the card against the
            // same channel it was posted to.
            scheduleAutoClear(context, notificationId, channelId, lifetimeMillis)
        }
    }

    /**
     * Puts up the permanent quick dialer bar. When the look is not known yet it is read in
     * the background first.
     */
    fun showFixedCallBarNotification(context: Context) {
        // Null until a console-look run has remembered a result; after that the bar is posted
        // straight away on the calling thread.
        val knownConsoleOn = TronNotificationChannels.knownConsoleOn()
        if (knownConsoleOn == null) {
            consoleScope.launch {
                try {
                    // A look that cannot be read is treated as the ordinary look.
                    val consoleOn = prepareConsoleLook(context, false) ?: false
                    // The look is settled first and the channels are ensured next, so the channel
                    // the bar names exists before it is posted.
                    createNotificationChannel(context)
                    postFixedCallBar(context, consoleOn)
                } catch (e: Exception) {
                    SafeLog.w("NotificationHelper", "The quick dialer bar could not be put up", e)
                }
            }
            return
        }
        createNotificationChannel(context)
        // Same order as the background path: channels first, then the bar.
        postFixedCallBar(context, knownConsoleOn)
    }

    private fun postFixedCallBar(context: Context, console: Boolean) {
        // Must match the id makeConsoleChannels creates, or the console bar would point at a
        // channel that was never made.
        val channelId = TronNoticeLook.channelFor(console, FIXED_DIALER_CHANNEL_ID, "whocaller_tron_quick_bar_channel_v1")
        val paint = TronNoticeLook.paintFor(console, TronNotificationTheme.Kind.NORMAL)
        val pendingFlags = immutableFlags()

        val callsIntent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_MAIN_CALLS"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "CALLS")
        }
        // The seeds 101 to 104 keep the four request codes apart even when nanoTime returns the
        // same value for two of them.
        val callsPendingIntent = PendingIntent.getActivity(context, newRequestCode(101), callsIntent, pendingFlags)

        val dialerIntent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_DIALER"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "DIALER")
        }
        val dialerPendingIntent = PendingIntent.getActivity(context, newRequestCode(102), dialerIntent, pendingFlags)

        val contactsIntent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_CONTACTS"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "CONTACTS")
        }
        val contactsPendingIntent = PendingIntent.getActivity(context, newRequestCode(103), contactsIntent, pendingFlags)

        val searchIntent = Intent(context, MainActivity::class.java).apply {
            action = "OPEN_SEARCH"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "SEARCH")
        }
        val searchPendingIntent = PendingIntent.getActivity(context, newRequestCode(104), searchIntent, pendingFlags)

        // Tapping the body opens the calls tab; only these three labels can become buttons.
        val actionIntents = mapOf(
            "Keypad" to dialerPendingIntent,
            "Contacts" to contactsPendingIntent,
            "Search" to searchPendingIntent
        )
        val actionIcons = mapOf(
            "Keypad" to android.R.drawable.ic_dialog_dialer,
            "Contacts" to android.R.drawable.ic_menu_agenda,
            "Search" to android.R.drawable.ic_menu_search
        )

        // Ongoing, so the person cannot swipe the bar away, and only-alert-once keeps reposts
        // silent.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("WhoCaller Phone")
            .setContentText("Jump to your keypad, contacts or search")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(callsPendingIntent)

        if (paint != null) {
            builder.setColor(paint.accent.toArgb())
        }

        // Only the actions the plan lists, in its order.
        for (label in QuickBarActionPlan.actionLabels()) {
            // A label the plan gives that is missing from either map is skipped; an empty plan
            // leaves the bar with no buttons.
            val actionIntent = actionIntents[label] ?: continue
            val icon = actionIcons[label] ?: continue
            builder.addAction(icon, label, actionIntent)
        }

        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Posting under the fixed id replaces the bar in place.
        notificationManager?.notify(FIXED_NOTIFICATION_ID, notification)
    }

    /**
     * Bases fed into notificationIdFor, keeping confirmation ids and rating ids in separate
     * starting ranges.
     */
    private const val CONFIRMATION_ID_BASE = 100_000
    private const val RATING_ID_BASE = 200_000

    /**
     * How long a notice stays on the shade before it cancels itself, in milliseconds.
     */
    const val CONFIRMATION_LIFETIME_MILLIS = 2_000L

    /**
     * How many times readConsoleLook tries before it gives up and returns null.
     */
    private const val CONSOLE_LOOK_READ_ATTEMPTS = 2

    /**
     * Shows a notice that a rating was received for [phone]; tapping it opens that number's profile.
     */
    fun showRatingReceivedNotification(context: Context, phone: String, rating: Float, comment: String, authorName: String = "Community Member") {
        // Create channel
        createNotificationChannel(context)
        val consoleOn = TronNotificationChannels.isConsoleOn(context)

        // Must match the console alerts channel id created in makeConsoleChannels.
        val channelId = TronNoticeLook.channelFor(consoleOn, toneChannelId(context, CHANNEL_ID), toneChannelId(context, "whocaller_tron_alerts_channel_v1"))
        val paint = TronNoticeLook.paintFor(consoleOn, TronNotificationTheme.Kind.NORMAL)

        // Open profile screen intent
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK clears any existing task, so the app opens fresh with the profile extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_phone_profile", phone)
        }

        // Seeding with the phone's hash still gives a new request code on each call, because
        // nanoTime is mixed in.
        val pendingIntent = PendingIntent.getActivity(
            context, newRequestCode(phone.hashCode()), intent, immutableFlags()
        )

        // Each rating is rounded down to a whole star label. Example: 4.7 shows four stars with
        // (4.0); 0 or any value below 2 shows one star.
        val stars = when {
            rating >= 5.0f -> "⭐⭐⭐⭐⭐ (5.0)"
            rating >= 4.0f -> "⭐⭐⭐⭐ (4.0)"
            rating >= 3.0f -> "⭐⭐⭐ (3.0)"
            rating >= 2.0f -> "⭐⭐ (2.0)"
            else -> "⭐ (1.0)"
        }

        // Stars, then the quoted comment, then the author, one per line, used both as the short
        // text and the expanded text.
        val bigContent = "$stars\n\"$comment\"\n— $authorName"

        // The tone chosen in settings, else the phone's own notification tone
        val notificationSoundUri = try {
            // Reads the tone Settings saved ("venom_prefs"); a blank one falls through to the
            // phone's tones. This is the same lookup that notificationSound performs.
            val localPrefs = context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)
            val localUriStr = localPrefs.getString("notification_ringtone_uri", null)
            if (!localUriStr.isNullOrBlank()) Uri.parse(localUriStr) else null
        } catch (e: Exception) {
            SafeLog.w("NotificationHelper", "The chosen notification tone could not be read, so the phone's own tone is used", e)
            null
        } ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: Settings.System.DEFAULT_NOTIFICATION_URI

        // From Android 8 the channel's own sound and settings apply; the sound and defaults set on
        // the builder matter only on older phones.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("⭐ New Rating Received!")
            .setContentText(bigContent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigContent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setTimeoutAfter(CONFIRMATION_LIFETIME_MILLIS)
            .setWhen(System.currentTimeMillis())
            .setSound(notificationSoundUri)
            .setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
            .setContentIntent(pendingIntent)
        
        if (paint != null) {
            builder.setColor(paint.accent.toArgb())
        }

        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        
        // The card's id comes from the phone number
        val notificationId = notificationIdFor(RATING_ID_BASE, phone)
        // Keyed by phone number, so a second rating for the same number replaces the earlier card.
        notificationManager?.notify(notificationId, notification)
        // Uses the default 2000 ms lifetime, the same value given to setTimeoutAfter above.
        scheduleAutoClear(context, notificationId, channelId)
    }

    /**
     * The tone chosen in settings, else the phone's own notification tone.
     */
    private fun notificationSound(context: Context): Uri? {
        // Any failure reading the preferences gives null, which falls through to the phone's tones
        // below.
        var notificationSoundUri: Uri? = try {
            val localPrefs = context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)
            val localUriStr = localPrefs.getString("notification_ringtone_uri", null)
            if (!localUriStr.isNullOrBlank()) Uri.parse(localUriStr) else null
        } catch (e: Exception) {
            SafeLog.w("NotificationHelper", "The chosen notification tone could not be read, so the phone's own tone is used", e)
            null
        }

        // Three fallbacks in order: the phone's chosen notification tone, the system default, then
        // the settings constant.
        if (notificationSoundUri == null) {
            notificationSoundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: Settings.System.DEFAULT_NOTIFICATION_URI
        }

        return notificationSoundUri
    }

    /**
     * Shared by the sounding channels so their tone plays as a notification.
     */
    private fun notificationAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
    }

    // Makes a missing channel; once the tone changed, deletes the sounding channels of earlier tones.
    private fun putChannelOnPhone(
        manager: NotificationManager,
        existingChannels: List<NotificationChannel>,
        channel: NotificationChannel,
        carriesSound: Boolean,
        toneChanged: Boolean
    ) {
        // Also checked here because the helper is called from two places, each of which checks on
        // its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Matched against the snapshot taken before any channel in this pass was made.
        val exists = existingChannels.any { it.id == channel.id }
        // NotificationChannelPolicy decides; a missing channel is created, then the tone check runs.
        if (NotificationChannelPolicy.mustCreateChannel(exists)) {
            manager.createNotificationChannel(channel)
        }
        if (NotificationChannelPolicy.mustRecreateChannelForNewTone(true, carriesSound, toneChanged)) {
            // The tone's own id (toneChannelId) carries the new tone; the channels of earlier tones go.
            existingChannels.filter { it.id != channel.id && it.id.startsWith(channel.id.substringBeforeLast('_')) }.forEach { manager.deleteNotificationChannel(it.id) }
        }
    }

    /** A channel keeps the sound it was first made with, even deleted and made again, so each tone has its own id. */
    internal fun toneChannelId(context: Context, id: String) = id + "_" + Integer.toHexString(notificationSound(context).hashCode())

    /**
     * Called only from prepareConsoleLook, and only with consoleOn true.
     */
    private fun makeConsoleChannels(context: Context, consoleOn: Boolean, forceRefresh: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!consoleOn) return
        // Skipped once all four console channels have been made, unless the call is forced.
        if (!forceRefresh && consoleChannelsReady.get()) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val existingChannels = manager.notificationChannels
        val notificationSound = notificationSound(context)
        val notificationAudioAttributes = notificationAudioAttributes()

        // This id and the ones below are the ids TronNoticeLook.channelFor picks when the console
        // look is on.
        val channel = NotificationChannel(
            toneChannelId(context, "whocaller_tron_alerts_channel_v1"),
            "WhoCaller Console Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts from WhoCaller while the console look is on"
            enableLights(true)
            // The light takes the theme's accent for normal notices; the missed-call channel below
            // uses its own accent.
            lightColor = TronNotificationTheme.accentFor(TronNotificationTheme.Kind.NORMAL).toArgb()
            enableVibration(true)
            setSound(notificationSound, notificationAudioAttributes)
        }
        // A forced refresh is what lets a sounding console channel be remade.
        putChannelOnPhone(manager, existingChannels, channel, carriesSound = true, toneChanged = forceRefresh)

        val confirmationChannel = NotificationChannel(
            "whocaller_tron_confirmations_channel_v1",
            "WhoCaller Console Confirmations",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = CONFIRMATION_CHANNEL_DESC
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        putChannelOnPhone(manager, existingChannels, confirmationChannel, carriesSound = false, toneChanged = forceRefresh)

        // The persistent quick-action bar.
        val fixedBarChannel = NotificationChannel(
            "whocaller_tron_quick_bar_channel_v1",
            "WhoCaller Console Quick Dialer Bar",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = FIXED_DIALER_CHANNEL_DESC
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        putChannelOnPhone(manager, existingChannels, fixedBarChannel, carriesSound = false, toneChanged = forceRefresh)

        val missedCallChannel = NotificationChannel(
            toneChannelId(context, "whocaller_tron_missed_calls_channel_v1"),
            "WhoCaller Console Missed Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = MISSED_CALL_CHANNEL_DESC
            enableLights(true)
            lightColor = TronNotificationTheme.accentFor(TronNotificationTheme.Kind.MISSED_CALL).toArgb()
            enableVibration(true)
            setSound(notificationSound, notificationAudioAttributes)
        }
        putChannelOnPhone(manager, existingChannels, missedCallChannel, carriesSound = true, toneChanged = forceRefresh)
        // Set only after all four console channels went through without an exception.
        consoleChannelsReady.set(true)
    }

    // Every pending intent here is immutable and updates one already made with the same request code.
    /**
     * Invites the person an alarm was set for: the reminder, its time and the entry code go out as
     * one message, through WhatsApp (pinned to it when installed) or the phone's SMS app. Nothing
     * is sent by itself; the chosen app opens with the message ready.
     */
    fun sendAppInvite(
        context: Context,
        targetName: String,
        targetPhone: String,
        channelType: String,
        category: String,
        memeLink: String?,
        reminderText: String,
        reminderTime: String,
        enteringCode: String,
    ) {
        val message = buildString {
            append("Hi ${targetName.ifBlank { "there" }}! $reminderText at $reminderTime ($category).")
            if (!memeLink.isNullOrBlank()) append("\n$memeLink")
            append("\nOpen WhoCaller and enter code $enteringCode to receive the alarm.")
        }
        val intent = if (channelType == "WHATSAPP") {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=${targetPhone.filter(Char::isDigit)}&text=${Uri.encode(message)}")
            ).apply {
                if (WhatsAppLocationShare.isWhatsAppInstalled(context)) setPackage(WhatsAppLocationShare.PACKAGE_WHATSAPP)
            }
        } else {
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(targetPhone.trim()))).putExtra("sms_body", message)
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            SafeLog.w("NotificationHelper", "The invite could not be opened: ${e.javaClass.simpleName}")
        }
    }

    private fun immutableFlags(): Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

}
