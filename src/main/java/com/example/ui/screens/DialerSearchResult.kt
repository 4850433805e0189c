/*
 * Immutable data for one dialer row; rating defaults to 0 and callType may be null.
 */
package com.example.ui.screens

import com.example.data.model.CallType

data class DialerSearchResult(
    val phone: String,
    val displayName: String,
    val subtext: String,
    val isContact: Boolean,
    val isSpam: Boolean,
    val rating: Float = 0f,
    val callType: CallType?
)
