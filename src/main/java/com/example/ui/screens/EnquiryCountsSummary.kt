/*
 * Bundles enquiry counts by source and by status. Being private, it is visible only within this
 * file.
 */
package com.example.ui.screens

private data class EnquiryCountsSummary(
    val marketplaceCount: Int,
    val callCount: Int,
    val mailCount: Int,
    val directCount: Int,
    val activeCount: Int,
    val totalCount: Int,
    val newCount: Int,
    val convertedCount: Int,
    val closedCount: Int,
)
