/*
 * Room table for a parental link record holding a role, group, parent and member details, a PIN
 * and a lock flag.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With the default id of 1, every record written maps to the same single row.
 */
@Entity(tableName = "parental_links")
data class ParentalLinkEntity(
    @PrimaryKey
    val id: Int = 1,
    val role: String = "NONE",
    val groupCode: String = "",
    val groupName: String = "",
    val parentName: String = "",
    val parentPhone: String = "",
    val memberName: String = "",
    val memberPhone: String = "",
    val parentPin: String = "",
    val isLocked: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
