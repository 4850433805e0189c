/*
 * Defines a Room row for a call record shared under a group code, with an index on groupCode for
 * fetching a group's calls.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "family_call_logs",
    indices = [Index(value = ["groupCode"])]
)
data class FamilyCallLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "groupCode") val groupCode: String,
    @ColumnInfo(name = "memberPhone") val memberPhone: String,
    @ColumnInfo(name = "callerName") val callerName: String,
    @ColumnInfo(name = "phone") val phone: String,
    @ColumnInfo(name = "callType") val callType: String,
    @ColumnInfo(name = "duration") val durationSeconds: Int,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "simSlot", defaultValue = "1") val simSlot: Int = 1,
    @ColumnInfo(name = "syncedAt") val syncedAt: Long = System.currentTimeMillis()
)
