/*
 * Holds one profile link: its label, address and icon category, and the id the server gave it
 * (0 until it has one).
 */
package com.example.util

data class ProfileLinkItem(
    val title: String,
    val url: String,
    val iconType: String = "WEB", // WEB, LINKEDIN, INSTAGRAM, WHATSAPP, TWITTER, PORTFOLIO, FACEBOOK, YOUTUBE, GITHUB
    val id: Int = 0
)
