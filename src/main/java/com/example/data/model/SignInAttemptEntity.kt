/*
 * Immutable record of one sign-in attempt and its outcome, timestamped at construction unless
 * happenedAt is given.
 */
package com.example.data.model

data class SignInAttemptEntity(
    val id: Long = 0,
    val happenedAt: Long = System.currentTimeMillis(),
    val identifier: String,
    val identifierKind: String,
    val succeeded: Boolean,
    val reason: String,
    val photoPath: String? = null,
    val photoNote: String = ""
)
