package com.example.util

/** A reduced contact: display name, main phone number and all of its phone numbers. */
data class DeduplicatedContact(
    val name: String,
    val phone: String,
    val allPhones: List<String>
)
