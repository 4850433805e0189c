/*
 * Plain data holder, not a Room table, for one group member with an optional location.
 */
package com.example.data.model

data class ParentalMember(
    val memberName: String,
    val memberPhone: String,
    val role: String = "child",
    val deviceName: String = "Android Device",
    val lastSyncTime: Long = 0L,
    val location: ChildLocation? = null
)
