package com.example

import android.content.Intent
import android.telecom.Call
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.example.testutil.TestCalls
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FreshInstall.reset()

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun ringingScreenShowsTheCallerAndAnswersTheCall() {
        val call = TestCalls.call("+15555550102", Call.STATE_RINGING)
        CallManager.addCall(call)
        TestCalls.requests.clear()
        val intent = Intent(ApplicationProvider.getApplicationContext(), CallActivity::class.java)
            .putExtra("caller_phone", "+15555550102")
            .putExtra("caller_name", "Ravi Menon")
            .putExtra("caller_is_spam", false)
            .putExtra("call_type", "INCOMING")
            .putExtra("sim_slot", 1)

        ActivityScenario.launch<CallActivity>(intent).use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Ravi Menon").fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText("Answer").performClick()
            compose.waitForIdle()
            assertTrue("answerCall" in TestCalls.requests)
        }
    }
}
