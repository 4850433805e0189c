/*
 * A due call alarm opens CallAlarmActivity, which shows the call reminder for its contact; testing
 * an alarm that is not a call alarm from its card opens CallAlarmActivity as that alarm's type.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.testutil.FreshInstall
import com.example.ui.screens.AlarmAlertActivity
import com.example.util.AlarmTrigger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAlarmActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aDueCallAlarmOpensTheCallReminder() {
        val alarm = CallAlarmEntity(id = 7, title = "Call Mum", contactName = "Mum", targetPhone = "+919876543210", hour = 7, minute = 0)

        AlarmTrigger.ring(app, alarm, isTest = false)

        val screen = shadowOf(app).nextStartedActivity
        assertEquals(CallAlarmActivity::class.java.name, screen.component?.className)
        ActivityScenario.launch<CallAlarmActivity>(screen).use {
            compose.waitForIdle()
            compose.onNodeWithText("Call Mum").assertExists()
            compose.onNodeWithText("Call now").assertExists()
        }
    }

    @Test
    fun testingAMovementAlarmFromItsCardOpensTheMovementAlarmScreen() {
        FreshInstall.reset()
        val id = runBlocking {
            WhoCallerDatabase.getDatabase(app).callAlarmDao().insertAlarm(
                CallAlarmEntity(title = "Morning squats", hour = 6, minute = 0, alarmType = "VIDEO_ACTION", actionType = "SQUATS")
            )
        }
        // The extras the card's Test button gives.
        val test = Intent(app, AlarmAlertActivity::class.java)
            .putExtra("title", "Morning squats").putExtra("trigger_sim", false).putExtra("alarm_id", id)
        Robolectric.buildActivity(AlarmAlertActivity::class.java, test).setup()

        val deadline = System.currentTimeMillis() + 10_000
        var screen: Intent? = null
        while (screen == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            screen = shadowOf(app).nextStartedActivity
            if (screen == null) Thread.sleep(20)
        }
        assertEquals(CallAlarmActivity::class.java.name, screen?.component?.className)
        assertEquals("VIDEO_ACTION", screen?.getStringExtra("alarm_type"))
        assertEquals("SQUATS", screen?.getStringExtra("action_type"))
    }
}
