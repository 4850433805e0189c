/*
 * The smart alarm editor builds the alarm that the call-alarm manager stores: a call alarm keeps its
 * normalised number and chosen repeat, and a family alarm cannot be saved before a member is chosen.
 * Confirming the paid-feature prompt keeps the family tab the dialog opened on, and an alarm card
 * names its alarm by type.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CallAlarmEntity
import com.example.testutil.FreshInstall
import com.example.util.FeatureUsageTracker
import com.example.util.PhoneNumberNormalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallAlarmManagerDialogTest {
    @get:Rule
    val compose = createComposeRule()

    /** The dialog opens the app database, whose passphrase store needs a key store Robolectric lacks. */
    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    /** Opens the editor and types into [field] before the 2 s auto-dismiss can run. */
    private fun openEditorAndType(alarm: CallAlarmEntity, field: String, text: String, onSave: (CallAlarmEntity) -> Unit) {
        compose.mainClock.autoAdvance = false
        compose.setContent {
            AddOrEditSmartAlarmDialog(initialAlarm = alarm, isEditing = false, onDismiss = {}, onSave = onSave)
        }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText(field).performTextInput(text)
        compose.mainClock.advanceTimeByFrame()
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun savesACallAlarmWithTheNormalisedNumber() {
        var saved: CallAlarmEntity? = null
        openEditorAndType(
            CallAlarmEntity(title = "Call Mom", hour = 7, minute = 30, alarmType = "CALL"),
            "Phone Number to simulate / check (Optional)", "98765 43210"
        ) { saved = it }
        compose.onNodeWithText("Weekdays").performScrollTo().performClick()
        compose.onNodeWithText("Save Alarm").performScrollTo().performClick()

        val alarm = saved!!
        assertEquals("CALL", alarm.alarmType)
        assertEquals("SELF", alarm.targetType)
        assertEquals(PhoneNumberNormalizer.normalize("98765 43210"), alarm.targetPhone)
        assertEquals("WEEKDAYS", alarm.repeatType)
        assertEquals("Call Mom", alarm.title)
        assertTrue(alarm.isEnabled)
    }

    @Test
    fun aFamilyAlarmWaitsForAMember() {
        openEditorAndType(
            CallAlarmEntity(title = "Medicine", hour = 8, minute = 0, alarmType = "FAMILY_REMOTE", targetType = "FAMILY_MEMBER"),
            "Note for them (optional)", "After breakfast"
        ) {}
        compose.onNodeWithText("Save Alarm").assertIsNotEnabled()
    }

    @Test
    fun confirmingTheCallPromptKeepsTheFamilyTab() {
        FeatureUsageTracker.setUserConsent(ApplicationProvider.getApplicationContext(), "SMART_CALL_INTERVENTION", false)
        compose.setContent { CallAlarmManagerDialog(category = "FAMILY", onDismiss = {}) }
        compose.onNodeWithText("Confirm & switch on").performClick()
        compose.onNodeWithText("🛡️ Family Alarms AI").assertIsDisplayed()
    }

    @Test
    fun aCardNamesItsAlarmByType() {
        compose.setContent {
            Column {
                EnhancedCallAlarmCard(
                    CallAlarmEntity(title = "Medicine", hour = 8, minute = 0, alarmType = "FAMILY_REMOTE", targetType = "FAMILY_MEMBER",
                        targetRecipientName = "Ana", taskNotes = "After breakfast"),
                    {}, {}, {}, {}, {}
                )
                EnhancedCallAlarmCard(
                    CallAlarmEntity(title = "Morning prayer", hour = 6, minute = 30, alarmType = "VIDEO_ACTION", actionType = "PRAYING"),
                    {}, {}, {}, {}, {}
                )
            }
        }
        compose.onNodeWithText("👨‍👩‍👧 Family • Ana").assertIsDisplayed()
        compose.onNodeWithText("Video • Praying").assertIsDisplayed()
        compose.onAllNodesWithText("Smart Call").assertCountEquals(0)
    }
}
