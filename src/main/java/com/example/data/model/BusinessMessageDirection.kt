/*
 * Marks whether a business message was received or sent.
 */
package com.example.data.model

enum class BusinessMessageDirection {
    INCOMING,
    OUTGOING
}
