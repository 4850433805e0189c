/*
 * One chat entry holding its sender, text, an optional call action and candidate contacts.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity

import java.util.UUID

/**
 * Unless they are passed in, each new instance gets a random id and the current time, and copy()
 * keeps both.
 */
data class VenomChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: String,
    val text: String,
    val callActionPhone: String? = null,
    val callActionName: String? = null,
    val candidateContacts: List<CallerEntity> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
