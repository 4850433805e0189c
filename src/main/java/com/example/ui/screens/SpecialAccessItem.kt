/*
 * Immutable record of one special access entry: id, title, why text and on state.
 */
package com.example.ui.screens

data class SpecialAccessItem(
    val id: String,
    val title: String,
    val why: String,
    val isOn: Boolean,
)
