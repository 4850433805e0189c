/*
 * Room table of parental groups, keyed by groupCode, so each code names exactly one group row.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parental_groups")
data class ParentalGroup(
    @PrimaryKey
    val groupCode: String,
    val groupName: String,
    val parentName: String,
    val parentPhone: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
