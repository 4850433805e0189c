/*
 * Lists the delivery states that a business message can take.
 */
package com.example.data.model

enum class BusinessMessageStatus {
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED
}
