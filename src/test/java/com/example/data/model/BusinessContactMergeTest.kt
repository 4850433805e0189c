/*
 * Merging a separately created Business Contact into the stored one keeps what the incoming record
 * does not set.
 */
package com.example.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class BusinessContactMergeTest {
    @Test
    fun incomingRecordWithoutAnAmcStatusKeepsTheStoredOne() {
        val stored = BusinessContactEntity(phone = "+919000000801", name = "Asha", amcStatus = "CANCELLED", createdAt = 1_000L)
        val incoming = BusinessContactEntity(phone = "+919000000801", name = "Asha", notes = "Called back", createdAt = 2_000L)

        assertEquals("CANCELLED", BusinessContactMerge.merge(stored, incoming).amcStatus)
    }
}
