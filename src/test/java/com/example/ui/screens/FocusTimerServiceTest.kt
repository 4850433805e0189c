/*
 * Focus timer (Pomodoro): a work stretch still running when the screen is left is handed to
 * FocusTimerService, which ends it at its deadline and stores the break that follows.
 */
package com.example.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.util.PomodoroEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusTimerServiceTest {

    @Test
    fun aStretchLeftRunningEndsInTheServiceAndTheBreakIsStored() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val now = System.currentTimeMillis()
        // A 25-minute work stretch started 25 minutes ago: its deadline is now.
        val session = PomodoroEngine.Session(clock = { now - 25 * PomodoroEngine.MILLIS_PER_MINUTE })
        session.start()
        val saved = session.saveState()
        PomodoroTimerStore.write(app, saved)

        // The screen leaves a second before the deadline.
        FocusTimerService.reconcile(app, saved, now - 1_000L)
        val started = shadowOf(app).nextStartedService
        assertEquals(FocusTimerService::class.java.name, started.component?.className)

        Robolectric.buildService(FocusTimerService::class.java, started).create().startCommand(0, 1)

        val stored = PomodoroTimerStore.read(app)!!
        assertEquals(PomodoroEngine.Phase.BREAK, stored.phase)
        assertEquals(PomodoroEngine.State.RUNNING, stored.state)
        assertEquals(now + 5 * PomodoroEngine.MILLIS_PER_MINUTE, stored.phaseEndsAtMillis)
    }
}
