package com.example.util

/**
 * The device's Family Circle credentials and role.
 *
 * One shape for both sides: fields that do not apply to this device's role stay
 * blank. `updatedAt` is the recency stamp [FamilyCircleSession] compares.
 */
data class FamilyCircleTier(
    val role: String = "",
    val groupCode: String = "",
    val groupName: String = "",
    val parentName: String = "",
    val parentPhone: String = "",
    val memberName: String = "",
    val memberPhone: String = "",
    val parentPin: String = "",
    val updatedAt: Long = 0L,
)
