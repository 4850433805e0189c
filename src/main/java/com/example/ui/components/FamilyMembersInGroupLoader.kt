/*
 * Fetches the family members in one circle through the parental DAO in a single suspending
 * database read.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.FamilyMemberEntity

class FamilyMembersInGroupLoader(private val circle: String, private val db: WhoCallerDatabase) {
    suspend fun load(): List<FamilyMemberEntity> {
        // A blank or whitespace-only circle returns an empty list without running the query.
        if (circle.isBlank()) return emptyList()
        return db.parentalDao().getFamilyMembersInGroupOnce(circle)
    }
}
