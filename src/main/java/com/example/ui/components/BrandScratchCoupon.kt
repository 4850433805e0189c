package com.example.ui.components

/**
 * Data class to represent a brand scratch coupon.
 */
data class BrandScratchCoupon(
    val code: String,
    val brandName: String,
    val title: String,
    val discount: String,
    val description: String,
    val badge: String,
    val signupUrl: String,
    val terms: String,
    val isClaimed: Boolean = false
)
