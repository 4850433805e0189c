/*
 * Pomodoro timer: a started work stretch turns into a break when its time has passed, the end is
 * reported once, and a pause holds the remaining time until it resumes.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PomodoroEngineTest {
    private var now = 1_000_000L
    private val minute = 60_000L

    @Test
    fun workTurnsIntoBreakAndPauseHoldsTime() {
        val session = PomodoroEngine.Session({ now }, PomodoroEngine.Settings.of(workMinutes = 25, breakMinutes = 5))
        session.start()
        now += 10 * minute
        session.pause()
        now += 60 * minute
        assertEquals(15 * minute, session.remainingMillis())

        session.resume()
        now += 16 * minute
        val snapshot = session.snapshot()
        assertEquals(PomodoroEngine.Phase.BREAK, snapshot.phase)
        assertEquals(PomodoroEngine.State.RUNNING, snapshot.state)
        assertEquals(4 * minute, snapshot.remainingMillis)
        assertEquals(PomodoroEngine.Phase.WORK, session.consumePhaseEnd()?.phase)
        assertNull(session.consumePhaseEnd())

        now += 5 * minute
        assertEquals(PomodoroEngine.State.FINISHED, session.snapshot().state)
    }

    @Test
    fun lengtheningWorkAfterItsEndStillStartsTheBreak() {
        val session = PomodoroEngine.Session({ now }, PomodoroEngine.Settings.of(workMinutes = 25, breakMinutes = 5))
        session.start()
        now += 26 * minute
        session.setWorkMinutes(30)
        val snapshot = session.snapshot()
        assertEquals(PomodoroEngine.Phase.BREAK, snapshot.phase)
        assertEquals(4 * minute, snapshot.remainingMillis)
        assertEquals(PomodoroEngine.Phase.WORK, session.consumePhaseEnd()?.phase)
    }
}
