/*
 * Turns an action and attempt stage into the message and submit flag the screen renders, and keeps
 * a list of pending persistence changes overlaid on stored rows. The pending helpers never mutate
 * their input: put, withStoredId and drop each return a new list, which the caller must keep.
 * visible builds the list to show from a snapshot plus that pending list. settled then drops the
 * entries a newer snapshot already reflects.
 */
package com.example.util

/**
 * Save state for the alarm screen's create, edit, save, and delete wiring.
 *
 * It maps each stage of a save attempt to the message shown and whether a new submit is
 * allowed, and it overlays pending persistence changes on the stored rows until a fresh
 * snapshot reflects them.
 */
object AlarmSaveState {

    /** The attempt stage. IDLE is the resting state and shows no message. */
    enum class Stage { IDLE, WORKING, DONE, FAILED }

    /** Which persistence action produced a message. */
    enum class Action { CREATE, UPDATE, DELETE }

    /**
     * Shared by doneMessage for both create and update, so the two actions show identical success
     * text.
     */
    const val SAVED_MESSAGE = "Your alarm is set"
    const val DELETED_MESSAGE = "Your alarm is removed"

    /** The line shown while a save attempt is in flight. Never "success". */
    fun workingMessage(action: Action): String = when (action) {
        Action.DELETE -> "Taking your alarm away…"
        Action.CREATE, Action.UPDATE -> "Setting your alarm…"
    }

    /** The line shown after the save went through. */
    fun doneMessage(action: Action): String = when (action) {
        Action.DELETE -> DELETED_MESSAGE
        Action.CREATE, Action.UPDATE -> SAVED_MESSAGE
    }

    /**
     * The line shown when the save failed. It never claims the action succeeded and asks the
     * user to try again.
     */
    fun failedMessage(action: Action): String = when (action) {
        // The delete failure says the alarm is still listed, matching visible showing the stored
        // row again once its pending delete strand is dropped.
        Action.DELETE -> "That alarm could not be taken away. It is still in your list, so please try again."
        Action.CREATE, Action.UPDATE -> "That alarm could not be saved. It is not in your list, so please try again."
    }

    /**
     * Pure decision for one wiring step. Returns the stage to show and the message to render,
     * plus whether a new submit is allowed.
     */
    fun decide(action: Action, stage: Stage): Decision {
        return when (stage) {
            // IDLE is the only stage with an empty message.
            Stage.IDLE -> Decision(stage = Stage.IDLE, message = "", submitEnabled = true)
            // WORKING is the only stage that disables submit, so a second submit cannot start
            // while one is in flight.
            Stage.WORKING -> Decision(stage = Stage.WORKING, message = workingMessage(action), submitEnabled = false)
            Stage.DONE -> Decision(stage = Stage.DONE, message = doneMessage(action), submitEnabled = true)
            Stage.FAILED -> Decision(stage = Stage.FAILED, message = failedMessage(action), submitEnabled = true)
        }
    }

    /** A single result of a [decide] call. The message is what the UI renders. */
    data class Decision(
        val stage: Stage,
        val message: String,
        val submitEnabled: Boolean,
    )

    // region optimistic persistence state

    /**
     * One persistence change that the stored snapshot may not reflect yet.
     *
     * @param token local identity separating entries, so one strand can be updated or dropped
     *   without touching another.
     * @param action which persistence call this entry stands for.
     * @param row the row to show for this change, or null when there is nothing to show.
     * @param storedId the store-assigned id, or 0 while it is unknown.
     * @param matchKey the key compared with `matchOf` of the stored rows.
     */
    data class Pending<T>(
        val token: Long,
        val action: Action,
        val row: T?,
        val storedId: Long,
        val matchKey: Long,
    )

    /**
     * What the list shows once pending persistence changes are overlaid on the [stored] snapshot.
     *
     *  - A stored row with no pending entry for its id shows as stored.
     *  - A stored row with a pending delete for its id is hidden.
     *  - A stored row with another pending entry for its id shows the entry's row if it has one.
     *  - Every pending row whose match key no stored row carries is appended.
     */
    fun <T> visible(stored: List<T>, pending: List<Pending<T>>, idOf: (T) -> Long, matchOf: (T) -> Long): List<T> {
        /**
         * With nothing pending, the caller receives the stored list itself rather than a copy.
         */
        if (pending.isEmpty()) return stored
        /**
         * Every stored row and every pending row is added at most once, so this capacity is an
         * upper bound.
         */
        val result = ArrayList<T>(stored.size + pending.size)

        for (row in stored) {
            val id = idOf(row)
            // Strands with storedId 0 never match a stored row here. If several strands share an
            // id, only the first in list order counts.
            val strand = pending.firstOrNull { it.storedId != 0L && it.storedId == id }
            when {
                strand == null -> result.add(row)

                // A pending removal hides the stored row.
                strand.action == Action.DELETE -> Unit

                // Example: stored row id 5 with an update strand for id 5 whose row is R shows R
                // in that stored row's position.
                strand.row != null -> result.add(strand.row)

                else -> result.add(row)
            }
        }

        // Pending rows hold their place until a stored row shares their match key.
        for (strand in pending) {
            // Delete strands and other strands with no row add nothing in this pass.
            val row = strand.row ?: continue
            // The whole snapshot is checked, so a create strand with match key 9 is appended until
            // any stored row reports match key 9.
            if (stored.none { matchOf(it) == strand.matchKey }) {
                result.add(row)
            }
        }
        return result
    }

    /**
     * The pending entries left once those the [stored] snapshot already reflects are released.
     *
     *  - A create with a stored id is released once a stored row carries its match key.
     *  - A delete with a stored id is released once no stored row has that id.
     *  - A toggle or edit with a stored id and a row is released once the stored row with that
     *    id equals its row.
     */
    fun <T> settled(
        stored: List<T>,
        pending: List<Pending<T>>,
        idOf: (T) -> Long,
        matchOf: (T) -> Long,
    ): List<Pending<T>> {
        return pending.filterNot { strand ->
            when (strand.action) {
                // A create still at storedId 0 is never released, even once a matching row is
                // stored. It stays until withStoredId gives it an id.
                Action.CREATE -> strand.storedId != 0L && (stored.isNotEmpty() && stored.any { matchOf(it) == strand.matchKey })
                // With an empty snapshot, every delete strand that has an id is released.
                Action.DELETE -> strand.storedId != 0L && stored.none { idOf(it) == strand.storedId }
                else -> strand.storedId != 0L && strand.row != null &&
                    stored.isNotEmpty() && stored.any { idOf(it) == strand.storedId && it == strand.row }
            }
        }
    }

    /** Records [change], replacing any earlier strand for the same stored row. */
    fun <T> put(pending: List<Pending<T>>, change: Pending<T>): List<Pending<T>> {
        // A change with storedId 0 removes nothing, so several unsaved creates can coexist. A
        // change for id 5 replaces any earlier strand for id 5.
        val others = pending.filter { change.storedId == 0L || it.storedId != change.storedId }
        // The new change goes last, so its row is appended after older pending rows in visible.
        return others + change
    }

    /** Gives the strand for [token] the stored [row] and its [storedId]. */
    fun <T> withStoredId(pending: List<Pending<T>>, token: Long, row: T, storedId: Long): List<Pending<T>> =
        pending.map { if (it.token == token) it.copy(row = row, storedId = storedId) else it }

    /** Removes the strand for [token]. */
    fun <T> drop(pending: List<Pending<T>>, token: Long): List<Pending<T>> =
        pending.filterNot { it.token == token }

    // endregion
}
