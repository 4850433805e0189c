package com.example.ui.screens

import com.example.data.model.CallerEntity

/**
 * A contact as shown in the contacts list, with the count of its additional numbers.
 */
data class ContactBookRow(
    val row: CallerEntity,
    val extraNumberCount: Int,
    /** Key identifying the row in the list. */
    val key: String
)
