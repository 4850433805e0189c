/*
 * Value type holding a name, email, phone and account reference string.
 */
package com.example.util

data class StatementIdentity(
    val name: String,
    val email: String,
    val phone: String,
    val accountReference: String
)
