/*
 * Reads every family member record through the parental DAO in one suspending call, with no
 * filtering.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.FamilyMemberEntity

class FamilyMembersLoader(private val db: WhoCallerDatabase) {
    suspend fun load(): List<FamilyMemberEntity> {
        return db.parentalDao().getAllFamilyMembersList()
    }
}
