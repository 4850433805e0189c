/*
 * Carries one marketplace service request, with who accepted it and its CRM stage.
 */
package com.example.ui.screens

/**
 * Only requestId, the requester fields, serviceQuery and status must be passed; accepted-by fields
 * stay empty until set.
 */
data class MarketplaceRequestItem(
    val requestId: String,
    val requesterPhone: String,
    val requesterName: String,
    val serviceQuery: String,
    val category: String = "Service Request",
    val status: String,
    val acceptedByPhone: String = "",
    val acceptedByName: String = "",
    val acceptedByHandle: String = "",
    val crmStage: String = "LEAD",
    val distanceKm: Double = 1.8,
    val timeAgo: String = "Just now"
)
