/*
 * Summary tallies of deliveries by status, plus the AMC client count and total AMC revenue.
 */
package com.example.ui.screens

private data class DeliveryCounts(
    val totalDeliveries: Int,
    val approvedCount: Int,
    val pendingCount: Int,
    val failedCount: Int,
    val amcClientsCount: Int,
    val totalAmcRevenue: Double
)
