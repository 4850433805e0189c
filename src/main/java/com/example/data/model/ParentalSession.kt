/*
 * Immutable snapshot of a user's parental setup; every field has a default, so ParentalSession()
 * yields role NONE and consent not accepted.
 */
package com.example.data.model

data class ParentalSession(
    val role: ParentalRole = ParentalRole.NONE,
    val groupCode: String = "",
    val groupName: String = "",
    val parentName: String = "",
    val parentPhone: String = "",
    val memberName: String = "",
    val memberPhone: String = "",
    val parentPin: String = "",
    val isConsentAccepted: Boolean = false
)
