/*
 * A due call alarm opens CallAlarmActivity, which shows the call reminder for its contact.
 */
package com.example

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmTrigger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
}
