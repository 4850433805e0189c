/*
 * Holds one profile link: its label, address and icon category.
 */
package com.example.util

data class ProfileLinkItem(
    val title: String,
    val url: String,
    val iconType: String = "WEB" // WEB, LINKEDIN, INSTAGRAM, WHATSAPP, TWITTER, PORTFOLIO, FACEBOOK, YOUTUBE, GITHUB
)
