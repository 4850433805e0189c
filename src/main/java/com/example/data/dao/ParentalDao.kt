/*
 * Stores a single parental link row and the family member rows, with wrapper methods over the raw
 * Room queries so that each group-and-phone key maps to one row. Reads either return the raw rows
 * or pass them through FamilyCircleMembership.oneRowPerPerson. Writes first look up an existing
 * row by keyOf and merge into it instead of inserting a second row. Removal asks afterUnlink which
 * rows should remain and deletes every other row in the group by id.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.ParentalLinkEntity
import com.example.util.FamilyCircleMembership
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Parental link and family member rows; family members are kept at one row per phone per group.
 */
@Dao
interface ParentalDao {

    /**
     * Only the row with id 1 is read, which matches the id that insertOrUpdateParentalLink always
     * writes.
     */
    @Query("SELECT * FROM parental_links WHERE id = 1")
    fun getParentalLinkFlow(): Flow<ParentalLinkEntity?>

    @Query("SELECT * FROM parental_links WHERE id = 1")
    suspend fun getParentalLink(): ParentalLinkEntity?

    @Query("DELETE FROM parental_links")
    suspend fun clearParentalLink()

    /**
     * Persists the parental link in a single stable row (`id = 1`).
     */
    suspend fun insertOrUpdateParentalLink(link: ParentalLinkEntity) {
        // Forcing id 1 before the REPLACE insert makes each new link overwrite the previous one
        // instead of adding a row.
        insertOrUpdateParentalLinkRow(link.copy(id = 1))
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateParentalLinkRow(link: ParentalLinkEntity)

    @Query("SELECT * FROM family_members")
    suspend fun getAllFamilyMembersRaw(): List<FamilyMemberEntity>

    /** Reads every row and returns one row per person. */
    suspend fun getAllFamilyMembersList(): List<FamilyMemberEntity> =
        FamilyCircleMembership.oneRowPerPerson(getAllFamilyMembersRaw())

    @Query("SELECT * FROM family_members WHERE groupCode = :groupCode")
    fun getFamilyMembersInGroup(groupCode: String): Flow<List<FamilyMemberEntity>>

    /** Reactive feed of the family circle of a group. */
    fun getFamilyMembers(groupCode: String): Flow<List<FamilyMemberEntity>> =
        getFamilyMembersInGroup(groupCode).map { FamilyCircleMembership.oneRowPerPerson(it) }

    @Query("SELECT * FROM family_members WHERE groupCode = :groupCode")
    suspend fun getFamilyMembersInGroupOnce(groupCode: String): List<FamilyMemberEntity>

    /**
     * Returns null without querying when the key is blank. Otherwise it loads the whole group and
     * compares keys in memory, so if several rows share a key, the first one found is returned.
     */
    suspend fun findFamilyMemberRow(groupCode: String, memberPhone: String): FamilyMemberEntity? {
        val key = FamilyCircleMembership.keyOf(groupCode, memberPhone)
        if (key.isBlank()) return null
        return getFamilyMembersInGroupOnce(groupCode).find {
            FamilyCircleMembership.keyOf(it.groupCode, it.memberPhone) == key
        }
    }

    @Query("DELETE FROM family_members")
    suspend fun clearAllFamilyMembers()

    @Query("DELETE FROM family_members WHERE groupCode = :groupCode")
    suspend fun clearFamilyMembers(groupCode: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFamilyMemberRaw(member: FamilyMemberEntity): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateFamilyMember(member: FamilyMemberEntity)

    @Query("DELETE FROM family_members WHERE id = :id")
    suspend fun deleteFamilyMemberById(id: Long)

    suspend fun insertFamilyMember(member: FamilyMemberEntity) {
        val existing = findFamilyMemberRow(member.groupCode, member.memberPhone)
        if (existing == null) {
            insertFamilyMemberRaw(member)
        } else {
            updateFamilyMember(FamilyCircleMembership.merge(existing, member))
        }
    }

    suspend fun insertFamilyMembers(members: List<FamilyMemberEntity>) {
        if (members.isEmpty()) return
        // byKey starts with the stored rows of every group in the input. It is then updated after
        // each write, so a later input with the same key merges into the row just written.
        val byKey = mutableMapOf<String, FamilyMemberEntity>()
        members.map { it.groupCode }.distinct().forEach { code ->
            getFamilyMembersInGroupOnce(code).forEach {
                val k = FamilyCircleMembership.keyOf(it.groupCode, it.memberPhone)
                if (k.isNotBlank()) byKey[k] = it
            }
        }
        for (m in members) {
            val k = FamilyCircleMembership.keyOf(m.groupCode, m.memberPhone)
            // Members with a blank key cannot be matched to anything, so they are always inserted
            // as new rows.
            if (k.isBlank()) {
                insertFamilyMemberRaw(m)
                continue
            }
            val existing = byKey[k]
            if (existing == null) {
                val id = insertFamilyMemberRaw(m)
                // Keeps the generated id so a repeated key updates this new row. For example, two
                // inputs for one phone: the first inserts with id 7, and the second merges into a
                // copy carrying id 7.
                byKey[k] = m.copy(id = id)
            } else {
                val merged = FamilyCircleMembership.merge(existing, m)
                updateFamilyMember(merged)
                byKey[k] = merged
            }
        }
    }

    suspend fun removeFamilyMember(groupCode: String, memberPhone: String) {
        // A row is deleted when its id is in the group's rows before the change but missing from
        // the afterUnlink result.
        val before = getFamilyMembersInGroupOnce(groupCode)
        val after = FamilyCircleMembership.afterUnlink(before, groupCode, memberPhone)
        val keepIds = after.map { it.id }.toSet()
        before.filterNot { it.id in keepIds }.forEach { deleteFamilyMemberById(it.id) }
    }
}
