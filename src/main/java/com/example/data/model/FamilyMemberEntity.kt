/*
 * Room table row for one member of a family circle: who they are in which group, the device they
 * use, and the last location and battery level that device reported. The columns follow the
 * family_members table that WhoCallerDatabase_Impl creates.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "family_members",
    indices = [Index(value = ["groupCode"]), Index(value = ["groupCode", "memberPhone"])]
)
data class FamilyMemberEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val groupCode: String,
    val memberName: String,
    val memberPhone: String,
    val role: String,
    val deviceName: String = "",
    val lastSyncTime: Long = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val addressText: String = "",
    val batteryLevel: Int = 0
)
