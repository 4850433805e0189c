/*
 * Room table of networking contacts: one row per contact, keyed by a generated id, with
 * descriptive text, a category, a rating and creation and last-contact timestamps.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on phone rejects a second row with a number already stored.
 */
@Entity(
    tableName = "networking_contacts",
    indices = [Index(value = ["phone"], unique = true)]
)
data class NetworkingContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phone: String,
    val name: String = "",
    val company: String = "",
    val category: String = "VENDOR",
    val serviceOrProduct: String = "",
    val email: String = "",
    val notes: String = "",
    val tags: String = "",
    val rating: Float = 5.0f,
    val createdAt: Long = System.currentTimeMillis(),
    val lastContactedTimestamp: Long = System.currentTimeMillis()
)
