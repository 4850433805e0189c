/*
 * Holds a titled message template with an optional image path, a category and timestamps.
 */
package com.example.data.model

data class MessageTemplateEntity(
    val id: Long = 0,
    val title: String,
    val body: String,
    val imagePath: String? = null,
    val category: String = "General",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
