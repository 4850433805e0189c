/*
 * The family circle against the backend stand-in through ParentalSyncService: a member the parent
 * adds to the circle is on its roster, a saved place is listed, and a member the parent
 * removes is told so at the next check.
 */
package com.example.standin

import com.example.data.api.ParentalSyncService
import com.example.data.api.getFamilyZones
import com.example.data.api.removeMember
import com.example.data.api.saveFamilyZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyStandInTest {
    @get:Rule val stand = StandInBackendRule()

    @Test
    fun memberAddedIsInTheCircleUntilRemoved() = runBlocking {
        ParentalSyncService.setFamilySharingConsentProvider { true } // the parent agreed to share
        val group = ParentalSyncService.createGroup("+919876543210", "Rao family", "Asha").getOrThrow()
        assertTrue(ParentalSyncService.addChildMember(group.groupCode, "Meera", "+919123456780").getOrThrow())
        assertTrue(ParentalSyncService.checkChildMembership(group.groupCode, "+919123456780").getOrThrow().isMember)

        ParentalSyncService.saveFamilyZone(group.groupCode, "", "School", 12.97, 77.59, 200).getOrThrow()
        assertEquals(listOf("School"), ParentalSyncService.getFamilyZones(group.groupCode).getOrThrow().map { it.zoneName })

        assertTrue(ParentalSyncService.removeMember(group.groupCode, "+919123456780").isSuccess)
        assertFalse(ParentalSyncService.checkChildMembership(group.groupCode, "+919123456780").getOrThrow().isMember)
        ParentalSyncService.setFamilySharingConsentProvider { false }
    }
}
