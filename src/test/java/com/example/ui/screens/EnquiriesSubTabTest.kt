/*
 * The Enquiries stage lists the open enquiries and moves a converted one on to the Leads stage.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.model.EnquiryEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnquiriesSubTabTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun convertingAnEnquiryMovesItToTheLeadsStage() {
        val enquiry = EnquiryEntity(id = 7, enquiryNumber = "ENQ-2026-0007", phone = "+919000000801", name = "Sunrise Hospital", title = "MRI service contract")
        val updates = mutableListOf<Pair<Long, String>>()
        val stages = mutableListOf<String>()
        compose.setContent {
            EnquiriesSubTab(
                enquiries = listOf(enquiry, enquiry.copy(id = 8, enquiryNumber = "ENQ-2026-0008", title = "Old", isDeleted = true)),
                activeOrgId = "",
                onStageChange = { stages += it },
                onAddInteraction = {},
                onUpdateEnquiry = { e, status -> updates += e.id to status },
                onDeleteEnquiry = {},
                onOpenCrmHub = {},
                onSendMessage = {},
                onContactPerson = {},
            )
        }
        compose.onNodeWithText("1 enquiries").assertExists()
        compose.onNodeWithText("MRI service contract").assertExists()
        compose.onNodeWithText("Convert to Lead").performClick()
        assertEquals(listOf(7L to "CONVERTED_LEAD"), updates)
        assertEquals(listOf("LEADS"), stages)
    }
}
