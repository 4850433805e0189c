/*
 * Family alarms through ParentalSyncService against the backend stand-in that AppConfig points
 * at: a parent sends an alarm, the child's phone finds it among the alarms it must take on and
 * confirms it, and the parent's sent list shows it answered. An alarm for a number outside the
 * circle is refused with the server's own words. A parent who has not agreed to share with the
 * circle sends nothing.
 */
package com.example.data.api

import com.example.standin.StandInBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalSyncServiceTest {
    @get:Rule val stand = StandInBackendRule()

    private val parent = "+919876543210"
    private val child = "+919123456780"

    /** The parent agreed to share with the circle, as the add-child consent dialog records. */
    @Before
    fun agree() = ParentalSyncService.setFamilySharingConsentProvider { true }

    @After
    fun forget() = ParentalSyncService.setFamilySharingConsentProvider { false }

    private suspend fun send(groupCode: String, to: String) = ParentalSyncService.sendFamilyAlarm(
        groupCode, to, "Meera", "family-alarm-1", "Medicine", "Take the evening tablet",
        hour = 19, minute = 30, repeatType = "ONCE", firstTriggerMs = System.currentTimeMillis() + 60_000L, fromName = "Asha",
    )

    @Test
    fun alarmSentToAChildIsTakenOnAndAnswered() = runBlocking {
        val group = ParentalSyncService.createGroup(parent, "Rao family", "Asha").getOrThrow()
        ParentalSyncService.addChildMember(group.groupCode, "Meera", child).getOrThrow()
        send(group.groupCode, child).getOrThrow()

        val received = ParentalSyncService.getFamilyAlarms(group.groupCode, child, "RECEIVED").getOrThrow()
        assertEquals(listOf("Medicine"), received.filter { it.needsTakingOn(ParentalSyncService.dayStartMs()) }.map { it.title })

        ParentalSyncService.confirmFamilyAlarmHeard(group.groupCode, child, received.single().alarmId).getOrThrow()
        val sent = ParentalSyncService.getFamilyAlarms(group.groupCode, parent, "SENT").getOrThrow()
        assertEquals(listOf(ParentalSyncService.FamilyAlarmState.ACKNOWLEDGED), sent.map { it.state })
    }

    @Test
    fun alarmForANumberOutsideTheCircleIsRefused() = runBlocking {
        val group = ParentalSyncService.createGroup(parent, "Rao family", "Asha").getOrThrow()

        val error = send(group.groupCode, "+910000000000").exceptionOrNull()

        assertTrue(error is ParentalSyncException)
        assertEquals("That number is not in the family circle.", error!!.message)
    }

    @Test
    fun alarmIsNotSentWithoutConsent() = runBlocking {
        val group = ParentalSyncService.createGroup(parent, "Rao family", "Asha").getOrThrow()
        ParentalSyncService.addChildMember(group.groupCode, "Meera", child).getOrThrow()
        ParentalSyncService.setFamilySharingConsentProvider { false }

        val error = send(group.groupCode, child).exceptionOrNull()

        assertEquals("Agree to share with your family circle first.", error?.message)
        assertTrue(stand.backend.store.groups.values.single().alarms.isEmpty())
    }
}
