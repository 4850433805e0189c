/*
 * Immutable value for one community spam report about a phone number.
 */
package com.example.data.model

/**
 * Only phone, category and comment must be given; reporterName falls back to a fixed label.
 */
data class SpamReportEntity(
    val id: Long = 0,
    val phone: String,
    val callerName: String? = null,
    val category: String,
    val comment: String,
    val reporterName: String = "Community Member",
    val timestamp: Long = System.currentTimeMillis()
)
