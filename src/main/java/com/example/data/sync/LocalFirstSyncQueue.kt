/*
 * Declares the Preferences DataStore that persists queued changes, plus a helper that reads the
 * first value of any flow and turns a read failure into null, while still letting cancellation
 * through.
 *
 * Keeps a persisted, process-wide queue of label and favourite changes and delivers them to the
 * account in the background. Callers enqueue a change, which is merged by id into the ledger held
 * in a PendingWorkStore and mirrored into state flows. scheduleDrain then starts one consumer that
 * waits for the queue to settle, calls drain, and sleeps until the next back-off ends. drain
 * splits the ready batch by the pusher's answer into removed, parked or rescheduled entries. Two
 * mutexes share the state: ledgerMutex guards the cached ledger and the store, drainMutex guards
 * the consumer flag and generation, and where both are held drainMutex is taken first.
 
 */
package com.example.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.ContactKeyRules
import com.example.util.SafeLog
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Preferences DataStore that holds the queued changes still waiting to be pushed. */
internal val Context.pendingWorkDataStore: DataStore<Preferences> by preferencesDataStore(name = "who_caller_pending_work")

/** Reads a local DataStore flow without letting a corrupt/missing record abort the whole sync. */
internal suspend fun <T> Flow<T>.firstOrNullSafe(): T? = try {
    first()
} catch (cancellation: CancellationException) {
    // Rethrown so that a cancelled coroutine stops rather than being treated as an unreadable
    // store.
    throw cancellation
} catch (t: Exception) {
    SafeLog.w("LocalFirstSyncQueue", "The waiting changes could not be read", t)
    // Null lets the caller carry on without the stored record.
    null
}

/**
 * Local-first queue for changes that still need to reach the account.
 *
 * [enqueue] never waits for the network: it only remembers the change. [drain]
 * offers the ready changes to a [CloudPusher] in one batch; the changes the
 * account took are removed, the ones it turned down go to
 * [PendingWorkLedger.parked], and the others wait with a growing back-off until
 * they run out of attempts.
 *
 * State is held behind a mutex (enqueue and drain, possibly launched from
 * different coroutines, cannot interleave) and mirrored into [pending] and
 * [parked].
 */
class LocalFirstSyncQueue(
    private val store: PendingWorkStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Guards cachedLedger and every store read or write; ledger() relies on its callers already
    // holding it.
    private val ledgerMutex = Mutex()
    // Guards drainRunning and drainToken, so only one consumer is started at a time.
    private val drainMutex = Mutex()
    // In-memory copy of the last ledger read or written; null until the first ledger() call loads
    // it from the store.
    private var cachedLedger: PendingWorkLedger? = null
    // Both flows are written only by publish, which copies the ledger's two lists into them.
    private val pendingState = MutableStateFlow<List<PendingWork>>(emptyList())
    private val parkedState = MutableStateFlow<List<PendingWork>>(emptyList())

    /** Current work not yet taken or refused. */
    val pending: StateFlow<List<PendingWork>>
        get() = pendingState.asStateFlow()

    /** Number of changes still waiting. */
    val pendingCount: Flow<Int>
        get() = pendingState.map { it.size }

    /** Work refused by the account or out of attempts. */
    val parked: StateFlow<List<PendingWork>>
        get() = parkedState.asStateFlow()

    // Also written only under drainMutex; true from the moment a consumer claims it until handOver
    // or that consumer's finally block releases it.
    @Volatile
    private var drainRunning = false

    /**
     * Generation of the current drain consumer. Bumped every time a consumer is
     * launched; only the consumer holding the current generation releases
     * [drainRunning].
     */
    private var drainToken = 0L

    /** The pusher the last [scheduleDrain] was given; [scheduleDrain] without one reuses it. */
    @Volatile
    private var drainPusher: CloudPusher? = null

    /**
     * Remember [work], replacing any older change with the same id and keeping
     * its attempt count. Never touches the network.
     */
    suspend fun enqueue(work: PendingWork) {
        // A blank key is dropped without touching the ledger, the same check enqueueInBackground
        // makes before launching.
        if (work.key.isBlank()) return
        ledgerMutex.withLock {
            val current = ledger()
            val byId = current.pending.associateBy { it.id }.toMutableMap()
            // The attempt count follows the id even out of parked, so re-queuing a parked change
            // with attempts 5 keeps 5, and one more unanswered offer parks it again.
            val previous = byId[work.id] ?: current.parked.find { it.id == work.id }
            // notBefore is reset to 0 so a new value is offered on the next drain instead of
            // sitting out the old back-off.
            val next = work.copy(
                attempts = previous?.attempts ?: 0,
                notBefore = 0L
            )
            byId[work.id] = next
            val updated = current.copy(
                pending = byId.values.toList(),
                parked = current.parked.filter { it.id != work.id }
            )
            // The store is written before the cache and flows change, so if write throws, the
            // in-memory state still matches what was persisted.
            store.write(updated)
            cachedLedger = updated
            publish(updated)
        }
    }

    /**
     * Fire-and-forget [enqueue] for callers that must not suspend. A failure is
     * logged.
     */
    fun enqueueInBackground(work: PendingWork) {
        if (work.key.isBlank()) return
        // Launched in the queue's own scope, so the change is remembered even if the caller's
        // coroutine ends first.
        scope.launch {
            try {
                enqueue(work)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SafeLog.w(LOG_TAG, "The waiting change could not be remembered", e)
            }
        }
    }

    // Queues a favourite flag as "1" or "0" under the person's key; a phone that yields no key is
    // ignored.
    suspend fun enqueueFavourite(phone: String, isFavorite: Boolean) {
        val key = personKey(phone)
        if (key.isEmpty()) return
        enqueue(PendingWork(PendingWorkKind.FAVOURITE, key, if (isFavorite) "1" else "0"))
    }

    // Trims the category and drops the change when either the key or the trimmed category is
    // empty.
    suspend fun enqueueFavouriteCategory(phone: String, category: String) {
        val key = personKey(phone)
        val value = category.trim()
        if (key.isEmpty() || value.isEmpty()) return
        enqueue(PendingWork(PendingWorkKind.FAVOURITE_CATEGORY, key, value))
    }

    // Same checks as enqueueFavouriteCategory, applied to a contact's label.
    suspend fun enqueueContactLabel(phone: String, label: String) {
        val key = personKey(phone)
        val value = label.trim()
        if (key.isEmpty() || value.isEmpty()) return
        enqueue(PendingWork(PendingWorkKind.CONTACT_LABEL, key, value))
    }

    /**
     * Remember whether [label] should be [present] in the account's label list.
     * The change is keyed by the lowercased label; an empty value marks it absent.
     */
    suspend fun enqueueLabelList(label: String, present: Boolean) {
        val value = label.trim()
        if (value.isEmpty()) return
        // Lowercasing with Locale.ROOT queues "Work" and "work" under the same key regardless of
        // the device locale.
        enqueue(
            PendingWork(
                kind = PendingWorkKind.LABEL_LIST,
                key = value.lowercase(Locale.ROOT),
                value = if (present) value else ""
            )
        )
    }

    /**
     * Offer the changes that are ready right now to [pusher], once. The batch is
     * taken under the ledger mutex, the pusher runs outside it, and the outcome
     * is applied back under it, so an enqueue racing the push (or a second
     * drain) never loses work. Does not loop; [scheduleDrain] decides when to
     * call again.
     */
    suspend fun drain(pusher: CloudPusher): DrainReport {
        // now is read once, so the ready filter and every back-off set in this call share one
        // timestamp.
        val now = clock()
        val batch = ledgerMutex.withLock {
            val current = ledger()
            publish(current)
            current.pending.filter { it.notBefore <= now }
        }
        // With nothing ready the pusher is not called; the report only says how many changes wait
        // and when the earliest back-off ends.
        if (batch.isEmpty()) {
            return ledgerMutex.withLock {
                val current = ledger()
                publish(current)
                DrainReport(
                    stillWaiting = pendingState.value.size,
                    nextAttemptAtMillis = current.pending.minOfOrNull { it.notBefore }
                )
            }
        }
        // The push runs with no lock held, so enqueue can replace an offered change while it is in
        // flight.
        val outcome = try {
            pusher.push(batch)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "The account could not be reached", e)
            // A push that throws is replaced by a default PushOutcome(); offered ids it lists as
            // neither accepted nor refused are treated as unanswered below.
            PushOutcome()
        }
        return ledgerMutex.withLock {
            val current = ledger()
            val offered = batch.associateBy { it.id }
            val remaining = LinkedHashMap<String, PendingWork>()
            for (item in current.pending) {
                val sent = offered[item.id]
                // An entry identical to what was sent is left out here and decided by the batch
                // loop; one that differs was replaced during the push and is kept as is.
                if (sent == null) remaining[item.id] = item else if (item != sent) remaining[item.id] = item
            }
            val parkedNow = current.parked.toMutableList()
            var accepted = 0
            var failed = 0
            var exhausted = 0
            // Ids that were replaced by a newer change while the push ran.
            val newerAlreadyQueued = current.pending
                .filter { offered[it.id] != null && it != offered[it.id] }
                .map { it.id }
                .toSet()
            for (item in batch) {
                // The outcome for a replaced change belongs to its older value, so the newer one
                // stays pending with its own attempt count and notBefore 0.
                if (item.id in newerAlreadyQueued) continue
                when {
                    item.id in outcome.accepted -> {
                        accepted += 1
                        remaining.remove(item.id)
                    }
                    item.id in outcome.refused -> {
                        failed += 1
                        remaining.remove(item.id)
                        parkedNow += item
                    }
                    else -> {
                        // Worked example: an item offered with attempts 2 gets no answer, becomes
                        // attempts 3 and waits backoffMillis(3) = 60,000 ms; at attempts 5 the
                        // next miss reaches MAX_ATTEMPTS 6 and parks it.
                        val attempts = item.attempts + 1
                        if (attempts >= MAX_ATTEMPTS) {
                            exhausted += 1
                            remaining.remove(item.id)
                            parkedNow += item.copy(attempts = attempts)
                        } else {
                            val existing = remaining[item.id]
                            // existing is null for offered entries because identical ones were
                            // left out above; the check keeps any other entry already in
                            // remaining.
                            if (existing == null || existing == item) {
                                remaining[item.id] = item.copy(
                                    attempts = attempts,
                                    notBefore = now + backoffMillis(attempts)
                                )
                            }
                        }
                    }
                }
            }
            val updated = current.copy(pending = remaining.values.toList(), parked = parkedNow)
            // As in enqueue, the store is written before the cache and flows are updated.
            store.write(updated)
            cachedLedger = updated
            publish(updated)
            DrainReport(
                attempted = batch.size,
                accepted = accepted,
                refused = failed,
                stillWaiting = updated.pending.size,
                givenUp = exhausted,
                nextAttemptAtMillis = updated.pending.minOfOrNull { it.notBefore }
            )
        }
    }

    /**
     * Start a background consumer that keeps [drain]ing while work remains.
     * A second call while one consumer is running is a no-op. Between runs the
     * consumer waits at least [QUIET_PERIOD_MILLIS], or until the earliest
     * back-off ends.
     */
    fun scheduleDrain(pusher: CloudPusher) {
        drainPusher = pusher
        scope.launch {
            // Claiming the flag and bumping the generation happen under one lock, so two racing
            // calls cannot both start a consumer.
            val token = drainMutex.withLock {
                if (drainRunning) return@launch
                drainRunning = true
                drainToken += 1
                drainToken
            }
            try {
                var wakeUp = QUIET_PERIOD_MILLIS
                while (true) {
                    // The first delay lets a burst of enqueues land before the first drain.
                    delay(wakeUp)
                    awaitSettledRun()
                    val report = drain(pusher)
                    val next = report.nextAttemptAtMillis
                    // Stops only when nothing waits and handOver confirms under drainMutex; if
                    // work arrived in between, handOver returns false and the loop keeps going.
                    if (next == null && report.stillWaiting == 0 && handOver(token)) break
                    val target = next ?: clock()
                    // Example: a next attempt 40,000 ms away gives a 40,000 ms sleep; a next
                    // already past, or none, gives the 1,500 ms minimum.
                    wakeUp = (target - clock()).coerceAtLeast(QUIET_PERIOD_MILLIS)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SafeLog.w(LOG_TAG, "The waiting changes could not be offered", e)
            } finally {
                drainMutex.withLock {
                    // Only the consumer that is still the current generation
                    // releases the flag, so a stale one never clears a newer one.
                    if (drainToken == token) drainRunning = false
                }
            }
        }
    }

    /**
     * [scheduleDrain] through the pusher the app handed in last (at start, WhoCallerApplication);
     * for queueing code that has no pusher of its own, such as CallerDao.
     */
    fun scheduleDrain() {
        drainPusher?.let { scheduleDrain(it) }
    }

    /**
     * Wait until the set of waiting ids stays the same for one
     * [QUIET_PERIOD_MILLIS], but no longer than [MAX_RUN_WAIT_PERIODS] periods.
     */
    private suspend fun awaitSettledRun() {
        // Only ids are compared, so a value replaced under the same id does not delay the run;
        // with 20 periods of 1,500 ms the wait is capped at 30,000 ms, and an empty queue returns
        // at once.
        var current = waitingIds()
        if (current.isEmpty()) return
        var waited = 0L
        val limit = MAX_RUN_WAIT_PERIODS * QUIET_PERIOD_MILLIS
        while (waited < limit) {
            delay(QUIET_PERIOD_MILLIS)
            val previous = current
            waited += QUIET_PERIOD_MILLIS
            current = waitingIds()
            if (current == previous) return
        }
    }

    // Set of pending ids read under ledgerMutex, used only to tell whether the queue is still
    // changing.
    private suspend fun waitingIds(): Set<String> = ledgerMutex.withLock {
        ledger().pending.map { it.id }.toSet()
    }

    /**
     * Let the consumer with [token] stop. Returns false when work is waiting
     * again; returns true when the queue is empty or a newer consumer has taken
     * over.
     */
    private suspend fun handOver(token: Long): Boolean = drainMutex.withLock {
        // A stale token means a newer consumer owns the flag, so this one leaves without touching
        // it.
        if (token != drainToken) return@withLock true
        // ledgerMutex is taken inside drainMutex; an enqueue followed by scheduleDrain either
        // shows up as pending here or finds the flag cleared and starts a new consumer.
        val current = ledgerMutex.withLock { ledger() }
        publish(current)
        if (current.pending.isEmpty()) {
            drainRunning = false
            true
        } else {
            false
        }
    }

    /** Consistent snapshot of (pending, parked). */
    suspend fun snapshot(): PendingWorkLedger = ledgerMutex.withLock {
        ledger().also { publish(it) }
    }

    // Must be called with ledgerMutex held; the store is read only while the cache is null, and
    // after that every change goes through cachedLedger.
    private suspend fun ledger(): PendingWorkLedger {
        cachedLedger?.let { return it }
        return store.read().also { cachedLedger = it }
    }

    // Callers pass the ledger they just read or wrote, so the flows track the latest state.
    private fun publish(current: PendingWorkLedger) {
        pendingState.value = current.pending
        parkedState.value = current.parked
    }

    companion object {
        private const val LOG_TAG = "LocalFirstSyncQueue"

        /** Plain-language status shown while changes wait to sync. */
        const val WAITING_MESSAGE =
            "Your labels are saved on this phone and will reach your account shortly."

        /** How many unanswered offers a change gets before it is parked. */
        const val MAX_ATTEMPTS = 6

        /** Delay before the first drain; also the shortest gap between drains. */
        const val QUIET_PERIOD_MILLIS = 1_500L

        /** Base back-off; doubles with each further attempt up to [MAX_BACKOFF_MILLIS]. */
        const val BASE_BACKOFF_MILLIS = 15_000L

        /** Back-off ceiling (30 minutes). */
        const val MAX_BACKOFF_MILLIS = 30L * 60_000L

        /**
         * How many [QUIET_PERIOD_MILLIS] periods a run waits at most for the set
         * of waiting changes to settle.
         */
        const val MAX_RUN_WAIT_PERIODS = 20L

        /** Back-off before retry number [attempts] (1-based), capped at the ceiling. */
        fun backoffMillis(attempts: Int): Long {
            // Zero or negative counts get the base delay.
            if (attempts <= 0) return BASE_BACKOFF_MILLIS
            // Example: attempts 1 gives 15,000 ms, and 3 gives 15,000 shl 2 = 60,000 ms. Attempts
            // 8 would give 1,920,000 ms and be capped at 1,800,000 ms. Capping the shift at 20
            // keeps the shifted value well inside Long.
            val shift = (attempts - 1).coerceAtMost(20)
            val grown = BASE_BACKOFF_MILLIS shl shift
            return if (grown > MAX_BACKOFF_MILLIS) MAX_BACKOFF_MILLIS else grown
        }

        /**
         * The person key changes are queued under: the canonical key from
         * [ContactKeyRules], or the trimmed input when it has none. Blank input
         * yields "".
         */
        fun personKey(phone: String): String {
            val trimmed = phone.trim()
            if (trimmed.isEmpty()) return ""
            return ContactKeyRules.canonicalKey(trimmed).ifEmpty { trimmed }
        }

        @Volatile
        private var sharedQueue: LocalFirstSyncQueue? = null

        /** Process-wide queue over the shared DataStore (lazily created). */
        fun shared(context: Context): LocalFirstSyncQueue {
            // Double-checked creation: the volatile read skips locking once the queue is set, and
            // the second check inside synchronized keeps two threads from building two queues.
            sharedQueue?.let { return it }
            return synchronized(this) {
                // applicationContext keeps the store from holding an Activity, and the
                // SupervisorJob keeps one failed launch from cancelling the scope's other work on
                // Dispatchers.IO.
                sharedQueue ?: LocalFirstSyncQueue(
                    store = DataStorePendingWorkStore(context.applicationContext),
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                ).also { sharedQueue = it }
            }
        }

        /** The shared queue if one has been created, without creating it. */
        fun current(): LocalFirstSyncQueue? = sharedQueue
    }
}
