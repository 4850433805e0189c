/*
 * Models a Pomodoro cycle (a work stretch, then a break) as pure logic, with every time reading
 * taken from an injected clock. A Session stores absolute start and end timestamps and keeps no
 * ticking counter. Most public calls first run settle, which rolls a running timeline past any
 * deadlines that have gone by: work turns into break, and the break stops in FINISHED. Each time
 * settle does this it records a PhaseEnd, which consumePhaseEnd hands out once. Pausing moves the
 * remaining time into heldMillis, and resuming rebuilds the timestamps from it. saveState and
 * restore copy every field. The top-level helpers turn snapshots and end records into display
 * text.
 */
package com.example.util

/**
 * Pure timing logic for a Pomodoro cycle: a work stretch, then a break.
 *
 * Time is read through a [Clock]. Remaining time is tracked as an absolute
 * deadline rather than being ticked down.
 */
object PomodoroEngine {

    /** The two stretches of a Pomodoro cycle. */
    enum class Phase { WORK, BREAK }

    /** Lifecycle of the timer itself. */
    enum class State {
        /** Nothing has started, or the timer was reset. */
        IDLE,

        /** Counting down. */
        RUNNING,

        /** Held mid countdown, can be resumed. */
        PAUSED,

        /**
         * The work and break stretches concluded and the cycle is waiting to
         * be started again. The next stretch is not started on its own.
         */
        FINISHED
    }

    /** Anything that can answer "what time is it now", in milliseconds. */
    fun interface Clock {
        /**
         * Because this is a fun interface, a lambda such as { fixedTime } can act as the clock, so
         * every timing path can be driven by hand.
         */
        fun nowMillis(): Long
    }

    /** Immutable view of the timer. */
    data class Snapshot(
        val phase: Phase,
        val state: State,
        val remainingMillis: Long,
        val phaseTotalMillis: Long,
        val workMinutes: Int,
        val breakMinutes: Int
    )

    /**
     * Evidence that a work or break stretch has concluded, picked up with
     * [Session.consumePhaseEnd]. [phase] is the last stretch that concluded;
     * [workStretchesFinished] and [breaksFinished] count the stretches
     * completed since the last pickup; [endedAtMillis] is the instant that
     * stretch was due to end, which can be earlier than the current time.
     */
    data class PhaseEnd(
        val phase: Phase,
        val endedAtMillis: Long,
        val workStretchesFinished: Int,
        val breaksFinished: Int
    )

    /** Everything a [Session] needs to be restored. */
    data class SavedState(
        val phase: Phase,
        val state: State,
        val phaseStartedAtMillis: Long,
        val phaseEndsAtMillis: Long,
        val heldMillis: Long,
        val workMinutes: Int,
        val breakMinutes: Int,
        val workStretchesFinished: Int,
        val breaksFinished: Int,
        val endedPhase: Phase?,
        val endedAtMillis: Long
    )

    /** Stretch lengths in minutes. */
    data class Settings(
        val workMinutes: Int = DEFAULT_WORK_MINUTES,
        val breakMinutes: Int = DEFAULT_BREAK_MINUTES
    ) {
        /** The work stretch expressed in milliseconds, derived from the minutes. */
        val workMillis: Long get() = workMinutes * MILLIS_PER_MINUTE

        /** The break stretch expressed in milliseconds, derived from the minutes. */
        val breakMillis: Long get() = breakMinutes * MILLIS_PER_MINUTE

        /**
         * Only this factory clamps the minutes. The primary constructor accepts any Int, which is
         * why Session routes its settings through of.
         */
        companion object {
            /** Builds settings with both lengths clamped to the supported range. */
            fun of(workMinutes: Int, breakMinutes: Int): Settings = Settings(
                workMinutes = workMinutes.coerceIn(MIN_MINUTES, MAX_MINUTES),
                breakMinutes = breakMinutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
            )
        }
    }

    /**
     * The Pomodoro cycle. All time arithmetic uses an absolute deadline, so
     * the remaining time is always derived from the injected [clock] and
     * never accumulates by ticking.
     */
    class Session(private val clock: Clock, initialSettings: Settings = Settings()) {

        /**
         * Passing the settings through of clamps them even when the caller built a Settings
         * directly with out-of-range minutes.
         */
        var settings: Settings = Settings.of(initialSettings.workMinutes, initialSettings.breakMinutes)
            private set

        var phase: Phase = Phase.WORK
            private set

        var state: State = State.IDLE
            private set

        /**
         * While the state is IDLE these three values are not used to report time, because
         * remainingMillis returns lengthOf(phase). start overwrites them before any countdown
         * begins.
         */
        private var phaseStartedAtMillis: Long = clock.nowMillis()
        private var phaseEndsAtMillis: Long = phaseStartedAtMillis + settings.workMillis
        private var heldMillis: Long = settings.workMillis

        /**
         * These counters grow inside settle and are cleared only by reset, or by consumePhaseEnd
         * when it actually returns something.
         */
        private var workStretchesFinished: Int = 0
        private var breaksFinished: Int = 0
        private var pendingEnd: PhaseEnd? = null

        /**
         * Starts the current stretch at its full length, or resumes a paused
         * one. Calling start while already running does nothing.
         */
        fun start() {
            // Settling first means that if a start arrives after the break's deadline while the
            // state is still RUNNING, the state becomes FINISHED and a fresh work stretch starts.
            // Without it, the call would fall into the RUNNING branch and do nothing.
            settle()
            when (state) {
                State.RUNNING -> Unit
                State.PAUSED -> resume()
                State.IDLE, State.FINISHED -> {
                    val now = clock.nowMillis()
                    val total = lengthOf(phase)
                    phaseStartedAtMillis = now
                    phaseEndsAtMillis = now + total
                    heldMillis = total
                    state = State.RUNNING
                }
            }
        }

        /** Pauses a running countdown, keeping the remaining time. */
        fun pause() {
            settle()
            if (state != State.RUNNING) return
            // settle has already run, so a state that is still RUNNING here has a deadline still
            // ahead, and the value is positive. The floor is only a guard.
            heldMillis = (phaseEndsAtMillis - clock.nowMillis()).coerceAtLeast(0L)
            state = State.PAUSED
        }

        /** Resumes a paused countdown from the time that was left when it paused. */
        fun resume() {
            // No settle is needed here, because settle never moves a timeline that is not RUNNING.
            if (state != State.PAUSED) return
            val now = clock.nowMillis()
            val total = lengthOf(phase)
            phaseEndsAtMillis = now + heldMillis
            // The start is back-dated so that start + total equals the end, which is what
            // applyLengthChange relies on. Example: total 25 min, held 10 min, now T gives an end
            // of T+10m and a start of T-15m.
            phaseStartedAtMillis = now - (total - heldMillis).coerceAtLeast(0L)
            state = State.RUNNING
        }

        /** Returns to a fresh work stretch at the current settings, without a running countdown. */
        fun reset() {
            // No settle runs here, so any unconsumed end evidence and both counters are discarded.
            state = State.IDLE
            phase = Phase.WORK
            phaseStartedAtMillis = clock.nowMillis()
            phaseEndsAtMillis = phaseStartedAtMillis + settings.workMillis
            heldMillis = settings.workMillis
            workStretchesFinished = 0
            breaksFinished = 0
            pendingEnd = null
        }

        /** Skips straight to a break. */
        fun skipToBreak() = moveTo(Phase.BREAK)

        /** Skips straight to a work stretch. */
        fun skipToWork() = moveTo(Phase.WORK)

        /**
         * This settles first so a deadline that has already passed is recorded before the jump.
         * RUNNING stays running with a new full countdown. PAUSED keeps heldMillis at the full
         * length, so resume starts from the top. Skipping never increments the finished counters.
         */
        private fun moveTo(target: Phase) {
            settle()
            phase = target
            val now = clock.nowMillis()
            val total = lengthOf(target)
            phaseStartedAtMillis = now
            phaseEndsAtMillis = now + total
            heldMillis = total
            if (state == State.FINISHED) state = State.IDLE
        }

        /** Changes the work length, clamped to the supported range; a work stretch in progress adopts it. */
        fun setWorkMinutes(minutes: Int) {
            val clamped = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
            // If the value is unchanged the method returns early, so an idle or finished timeline
            // is not restamped with the current time.
            if (clamped == settings.workMinutes) return
            settle()
            val oldTotal = settings.workMillis
            settings = settings.copy(workMinutes = clamped)
            // Only the stretch in progress has a timeline to adjust. The other length is read
            // through lengthOf or settings the next time that stretch begins.
            if (phase == Phase.WORK) {
                applyLengthChange(settings.workMillis, oldTotal)
            }
        }

        /** Changes the break length, clamped to the supported range; a break in progress adopts it. */
        fun setBreakMinutes(minutes: Int) {
            val clamped = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
            if (clamped == settings.breakMinutes) return
            settle()
            val oldTotal = settings.breakMillis
            settings = settings.copy(breakMinutes = clamped)
            if (phase == Phase.BREAK) {
                applyLengthChange(settings.breakMillis, oldTotal)
            }
        }

        /**
         * In every branch the invariant end = start + newTotal is restored, so elapsed time is
         * kept and only the deadline moves.
         */
        private fun applyLengthChange(newTotal: Long, oldTotal: Long) {
            when (state) {
                State.RUNNING -> {
                    // Elapsed time is kept. Example: 22 min into a 25 min stretch, shortening it
                    // to 20 min puts the end 2 min in the past, so the next settle ends the
                    // stretch with an endedAtMillis 2 min before now.
                    phaseEndsAtMillis = phaseStartedAtMillis + newTotal
                }
                State.PAUSED -> {
                    // The remaining time shifts by the length difference. Example: 10 min held, 25
                    // to 30 min, gives 15 min held. The floor at zero means resume then sets the
                    // end to now, and the next settle concludes the stretch at once.
                    heldMillis = (heldMillis + (newTotal - oldTotal)).coerceAtLeast(0L)
                    phaseEndsAtMillis = phaseStartedAtMillis + newTotal
                }
                // With no countdown in progress, the timeline simply restarts at the new full
                // length.
                State.IDLE, State.FINISHED -> {
                    phaseStartedAtMillis = clock.nowMillis()
                    phaseEndsAtMillis = phaseStartedAtMillis + newTotal
                    heldMillis = newTotal
                }
            }
        }

        /** Reads the timer, advancing through any stretch whose end has passed. */
        fun snapshot(): Snapshot {
            // Settling first means a snapshot never shows a RUNNING stretch whose deadline has
            // passed.
            settle()
            return Snapshot(
                phase = phase,
                state = state,
                remainingMillis = remainingMillis(),
                phaseTotalMillis = lengthOf(phase),
                workMinutes = settings.workMinutes,
                breakMinutes = settings.breakMinutes
            )
        }

        /** Milliseconds left in the current stretch, never negative. */
        fun remainingMillis(): Long = when (state) {
            // This uses the stored deadline without settling, so it can read 0 while the state is
            // still RUNNING, until something settles.
            State.RUNNING -> (phaseEndsAtMillis - clock.nowMillis()).coerceAtLeast(0L)
            State.PAUSED -> heldMillis
            // After a break ends, the phase is already WORK, so a FINISHED timer reports the full
            // work length.
            State.IDLE, State.FINISHED -> lengthOf(phase)
        }

        /**
         * Returns and clears the pending segment-end evidence, if any stretch
         * concluded since the last call. Calling it more than once will not
         * report the same segment twice.
         */
        fun consumePhaseEnd(): PhaseEnd? {
            // Settling here lets a deadline that passed with no other calls still be reported.
            settle()
            val result = pendingEnd
            if (result != null) {
                pendingEnd = null
                // The counters are cleared only together with the delivered evidence, so each
                // ended stretch is counted in exactly one PhaseEnd.
                workStretchesFinished = 0
                breaksFinished = 0
            }
            return result
        }

        /** Advances the timeline through every stretch whose deadline has passed. */
        private fun settle() {
            // Only a running timeline can pass a deadline. Paused, idle and finished timelines are
            // left as they are.
            if (state != State.RUNNING) return
            val now = clock.nowMillis()
            var justEnded: Phase? = null
            // This 0L is never reported, because it is used only when justEnded is set.
            var justEndedAt = 0L
            // The break starts at the work deadline, not at now, so time away counts against the
            // break. Example: work 25 min, break 5 min, started at 0 and settled at 40 min. Work
            // ends at 25, the break ends at 30, and the state becomes FINISHED with endedAtMillis
            // at 30. The loop runs at most one work pass and then one break pass, because the
            // break branch breaks out.
            while (now >= phaseEndsAtMillis) {
                val ended = phase
                val endedAt = phaseEndsAtMillis
                if (ended == Phase.WORK) {
                    workStretchesFinished++
                    phase = Phase.BREAK
                    phaseStartedAtMillis = endedAt
                    phaseEndsAtMillis = endedAt + settings.breakMillis
                    justEnded = ended
                    justEndedAt = endedAt
                } else {
                    breaksFinished++
                    phase = Phase.WORK
                    // The next work stretch waits for an explicit start rather
                    // than beginning silently.
                    state = State.FINISHED
                    phaseStartedAtMillis = endedAt
                    // The FINISHED timeline is stored with zero length. Time for it is reported
                    // through lengthOf, not through these stamps.
                    phaseEndsAtMillis = endedAt
                    justEnded = ended
                    justEndedAt = endedAt
                    break
                }
            }
            // Only the most recent ended stretch is kept, but the counts are cumulative since the
            // last consume. An earlier work end that was not picked up is therefore merged into
            // this record.
            if (justEnded != null) {
                pendingEnd = PhaseEnd(justEnded, justEndedAt, workStretchesFinished, breaksFinished)
            }
        }

        private fun lengthOf(target: Phase): Long =
            if (target == Phase.WORK) settings.workMillis else settings.breakMillis

        /**
         * When nothing is pending, endedPhase is null and endedAtMillis is 0. A pending end's
         * counts always equal the session counters, because both are set or cleared together, so
         * they are saved only once.
         */
        fun saveState(): SavedState = SavedState(
            phase = phase,
            state = state,
            phaseStartedAtMillis = phaseStartedAtMillis,
            phaseEndsAtMillis = phaseEndsAtMillis,
            heldMillis = heldMillis,
            workMinutes = settings.workMinutes,
            breakMinutes = settings.breakMinutes,
            workStretchesFinished = workStretchesFinished,
            breaksFinished = breaksFinished,
            endedPhase = pendingEnd?.phase,
            endedAtMillis = pendingEnd?.endedAtMillis ?: 0L
        )

        /**
         * Timestamps are taken as stored and nothing is settled here. The next call that settles
         * catches a restored RUNNING timeline up to the current clock, possibly ending stretches
         * that passed while it was saved.
         */
        fun restore(saved: SavedState) {
            settings = Settings.of(saved.workMinutes, saved.breakMinutes)
            phase = saved.phase
            state = saved.state
            phaseStartedAtMillis = saved.phaseStartedAtMillis
            phaseEndsAtMillis = saved.phaseEndsAtMillis
            heldMillis = saved.heldMillis
            workStretchesFinished = saved.workStretchesFinished
            breaksFinished = saved.breaksFinished
            // The pending end is rebuilt from the session counters, which matches how it was built
            // when saved.
            pendingEnd = saved.endedPhase?.let {
                PhaseEnd(it, saved.endedAtMillis, saved.workStretchesFinished, saved.breaksFinished)
            }
        }
    }

    const val MILLIS_PER_MINUTE = 60_000L
    const val MIN_MINUTES = 1
    /**
     * MAX_MINUTES of 120 is 7,200,000 ms, well inside Long.
     */
    const val MAX_MINUTES = 120
    /**
     * With the defaults, workMillis is 1,500,000 and breakMillis is 300,000.
     */
    const val DEFAULT_WORK_MINUTES = 25
    const val DEFAULT_BREAK_MINUTES = 5

    /** How long after a stretch ended it must be noticed to count as having finished while away. */
    const val AWAY_MILLIS = 60_000L

    fun phaseName(phase: Phase): String = when (phase) {
        Phase.WORK -> "Work"
        Phase.BREAK -> "Break"
    }

    /**
     * Partial seconds are truncated, not rounded. Example: 90,999 ms gives 90 s and "1:30".
     * Minutes never roll over into hours, so 120 min reads "120:00". Negative input shows "0:00".
     */
    fun clockText(remainingMillis: Long): String {
        val totalSeconds = remainingMillis.coerceAtLeast(0L) / 1000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    fun stateLine(snapshot: Snapshot): String = when (snapshot.state) {
        State.IDLE -> "Ready when you are."
        // Only RUNNING names the stretch. The other states read the same in either phase.
        State.RUNNING -> if (snapshot.phase == Phase.WORK) "Your work stretch is running." else "Your break is running."
        State.PAUSED -> "Paused. Pick it up when you are ready."
        State.FINISHED -> "Your stretch and your break are both done. Ready for the next one?"
    }

    /**
     * The singular form is used only for exactly 1. Every other value, including 0, gets
     * "minutes".
     */
    fun minutesText(minutes: Int): String = if (minutes == 1) "1 minute" else "$minutes minutes"

    /**
     * Title for a concluded stretch. A finished break takes precedence over a
     * finished work stretch.
     */
    fun endTitle(end: PhaseEnd): String = when {
        end.breaksFinished > 0 -> "Your break is over"
        else -> "Time for a break"
    }

    /**
     * Message for a concluded stretch. It describes what just finished, worded
     * as having happened while away when the stretch ended at least
     * [AWAY_MILLIS] before [nowMillis].
     */
    fun endMessage(end: PhaseEnd, nowMillis: Long): String {
        // Example: an end at 30 min read at 31.5 min is 90,000 ms absent, which meets AWAY_MILLIS,
        // so the away wording is used. The same end read at 30.5 min uses the plain wording.
        val absence = nowMillis - end.endedAtMillis
        val away = absence >= AWAY_MILLIS
        return when {
            // Both counts are set after one settle spans a whole cycle, or when a work end went
            // unconsumed before the break ended.
            end.workStretchesFinished > 0 && end.breaksFinished > 0 -> when {
                away -> "Your work stretch and your break both finished while you were away. Ready for the next one?"
                else -> "Your work stretch and your break are both over. Ready for the next one?"
            }
            end.breaksFinished > 0 -> when {
                away -> "Your break finished while you were away. Ready for the next stretch?"
                else -> "Your break is over. Ready for the next stretch?"
            }
            else -> when {
                away -> "Your work stretch finished while you were away. Time to step away and take a break."
                else -> "Your work stretch is over. Time to step away and take a break."
            }
        }
    }
}
