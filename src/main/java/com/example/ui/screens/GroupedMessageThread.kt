/*
 * Groups SMS messages under one canonical key, keeping the newest message, all messages, an
 * optional caller and an unread count.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.data.model.SmsEntity

data class GroupedMessageThread(
    val canonicalKey: String,
    val rawAddress: String,
    val latestMessage: SmsEntity,
    val allMessages: List<SmsEntity>,
    val caller: CallerEntity?,
    val unreadCount: Int
)
