/*
 * Holds one social link's id, title, url and icon as plain values.
 */
package com.example.ui.components

data class SocialLink(
    val id: Int,
    val title: String,
    val url: String,
    val icon: String
)
