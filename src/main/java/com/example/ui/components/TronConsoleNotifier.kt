/*
 * Sends short user-facing messages either to an in-app console list or to a system notification,
 * depending on whether a host has been marked attached and is in the foreground. notify trims the
 * text, drops a repeat of the same text and kind within two seconds, builds a key, and then takes
 * one of two paths. The console path adds a ConsoleNote to the notes StateFlow on the main
 * dispatcher. The other path posts a system notification on IO and removes any console note with
 * the same key. Only the head of the list is timed: removalTimers maps note ids to the job that
 * removes them, and every removal schedules the new head.
 */
package com.example.ui.components

import android.os.SystemClock
import android.content.Context
import com.example.util.NotificationHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object TronConsoleNotifier {

    /**
     * Cap handed to pendingConsoleNotes when a new note joins the list.
     */
    const val MAX_PENDING = 1

    private val _notes = MutableStateFlow<List<ConsoleNote>>(emptyList())
    val notes: StateFlow<List<ConsoleNote>> = _notes.asStateFlow()

    /**
     * Incremented under synchronized(this), so the first note gets id 1 and ids never repeat
     * within the process.
     */
    private var nextId = 0L

    private val hostAttached = AtomicBoolean(false)
    private val foreground = AtomicBoolean(false)

    private val notifierScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Source of the timestamps for the two-second repeat window; being an internal var, code in
     * the same module can replace it.
     */
    internal var clock: () -> Long = { steadyNow() }

    private val recentlySaid = ConcurrentHashMap<String, Long>()

    private const val RECENTLY_SAYING_LIMIT = 64

    // Returns false when the same text was already claimed within the last two seconds.
    private fun claimTheWords(text: String): Boolean {
        val now = clock()
        val last = recentlySaid[text]
        // Example: text claimed at 10000 and sent again at 11500 is rejected (1500 < 2000) and its
        // stored time stays 10000, so a send at 12000 is accepted and stores 12000.
        if (last != null && now - last < 2000L) return false
        recentlySaid[text] = now
        forgetTheWordsThatAreOld(now)
        return true
    }

    private fun forgetTheWordsThatAreOld(now: Long) {
        // Pruning starts only above 64 entries and keeps anything newer than two seconds, so the
        // map can stay above the limit. The two-argument remove skips an entry whose time was
        // refreshed during the loop.
        if (recentlySaid.size <= RECENTLY_SAYING_LIMIT) return
        val cutoff = now - 2000L
        recentlySaid.forEach { word, spokenAt ->
            if (spokenAt < cutoff) recentlySaid.remove(word, spokenAt)
        }
    }

    fun forgetTheWordsSaid() {
        recentlySaid.clear()
    }

    fun markHostAttached() {
        hostAttached.set(true)
    }

    fun setForeground(isForeground: Boolean) {
        foreground.set(isForeground)
    }

    @JvmOverloads
    @JvmStatic
    fun notify(context: Context, message: String, title: String = "Notifications", kind: ConsoleNote.Kind = ConsoleNote.Kind.INFO, actionKey: String? = null, importance: PopupImportance = PopupPolicy.DEFAULT_IMPORTANCE) {
        val clean = message.trim()
        if (clean.isEmpty()) return

        // Repeats are judged on the text and kind alone, before actionKey is taken into account.
        if (!claimTheWords(ConsoleNoteKey.heldBackKey(clean, kind))) return

        val key = ConsoleNoteKey.of(clean, actionKey)

        // In-app console when the host is visible, system notification otherwise.
        if (hostAttached.get() && foreground.get()) {
            notifierScope.launch { showTheNote(key, title, clean, kind, importance) }
            return
        }

        notifierScope.launch(Dispatchers.IO) {
            runCatching {
                // Any exception from the helper is caught and discarded, so a failed system
                // notification is silent.
                NotificationHelper.showConfirmationNotification(
                    context.applicationContext, clean, title, key, importance
                )
            }
        }
        // Clears a console note with the same key, so it does not linger after the message went
        // out as a system notification.
        notifierScope.launch { dropTheNoteWithThisKey(key) }
    }

    private fun showTheNote(key: String, title: String, message: String, kind: ConsoleNote.Kind, importance: PopupImportance) {
        val id = synchronized(this) { ++nextId }
        val note = ConsoleNote(id = id, key = key, title = title, message = message, kind = kind, importance = importance)

        val replaced = _notes.value.filter { it.key == key }
        // Timers of notes about to be replaced are cancelled first, so they cannot later remove
        // the list by a stale id.
        replaced.forEach { removalTimers.remove(it.id)?.cancel() }

        val before = _notes.value.map { it.id }.toSet()
        val updated = _notes.updateAndGet { pendingConsoleNotes(it, key, note, MAX_PENDING) }
        val after = updated.map { it.id }.toSet()
        // Notes pushed out of the pending list lose their timers.
        (before - after).forEach { removalTimers.remove(it)?.cancel() }

        scheduleTheVisibleNote()
    }

    private val removalTimers = ConcurrentHashMap<Long, Job>()

    private fun scheduleTheVisibleNote() {
        // Only the first note is timed, and an existing timer is not restarted, so the head keeps
        // its original deadline.
        val visible = _notes.value.firstOrNull() ?: return
        if (!removalTimers.containsKey(visible.id)) scheduleRemoval(visible.id, visible.importance)
    }

    private fun dropTheNoteWithThisKey(key: String) {
        val stale = _notes.value.filter { it.key == key }
        if (stale.isEmpty()) return
        stale.forEach { removalTimers.remove(it.id)?.cancel() }
        _notes.update { list -> list.filter { it.key != key } }
        scheduleTheVisibleNote()
    }

    @JvmOverloads
    @JvmStatic
    fun success(context: Context, message: String, title: String = "Notifications", actionKey: String? = null, importance: PopupImportance = PopupPolicy.DEFAULT_IMPORTANCE) = notify(context, message, title, ConsoleNote.Kind.SUCCESS, actionKey, importance)

    @JvmOverloads
    @JvmStatic
    fun warning(context: Context, message: String, title: String = "Notifications", actionKey: String? = null, importance: PopupImportance = PopupPolicy.DEFAULT_IMPORTANCE) = notify(context, message, title, ConsoleNote.Kind.WARNING, actionKey, importance)

    @JvmOverloads
    @JvmStatic
    fun error(context: Context, message: String, title: String = "Notifications", actionKey: String? = null, importance: PopupImportance = PopupPolicy.DEFAULT_IMPORTANCE) = notify(context, message, title, ConsoleNote.Kind.ERROR, actionKey, importance)

    fun dismiss(id: Long) {
        // Hops onto the main-thread scope, so all list and timer edits happen there.
        notifierScope.launch { removeTheNote(id) }
    }

    private fun removeTheNote(id: Long) {
        removalTimers.remove(id)?.cancel()
        _notes.update { list -> list.filter { it.id != id } }
        scheduleTheVisibleNote()
    }

    // A null lifetime keeps the note until it is dismissed.
    private fun scheduleRemoval(id: Long, importance: PopupImportance) {
        removalTimers.remove(id)?.cancel()
        // lifetimeOf decides the delay for this importance.
        val lifetime = lifetimeOf(importance) ?: return
        val timer = notifierScope.launch {
            delay(lifetime)
            // Drops its own map entry before the next head is scheduled, so no finished job stays
            // in removalTimers.
            removalTimers.remove(id)
            _notes.update { list -> list.filter { it.id != id } }
            scheduleTheVisibleNote()
        }
        removalTimers[id] = timer
    }
}

/** How long a console note of [importance] stays up, in milliseconds; null keeps it until dismissed. */
fun lifetimeOf(importance: PopupImportance): Long? = importance.lifetimeMillis

/** A clock that never jumps with the wall clock, for the repeat window. */
private fun steadyNow(): Long = SystemClock.elapsedRealtime()

/**
 * The console list once [note] joins it: an older note with the same [key] gives way, the shown
 * head stays, and behind it at most [maxPending] of the newest notes wait their turn.
 */
internal fun pendingConsoleNotes(
    notes: List<ConsoleNote>,
    key: String,
    note: ConsoleNote,
    maxPending: Int,
): List<ConsoleNote> {
    val joined = notes.filter { it.key != key } + note
    return if (joined.size <= 1 + maxPending) joined else listOf(joined.first()) + joined.takeLast(maxPending)
}
